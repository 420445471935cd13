#!/usr/bin/perl
# Stand-in for the database home's small tools (bin/orabase, bin/orabaseconfig, bin/oraversion,
# bin/oerr); the first argument names the tool, its values come from the home's home.dat.
use strict;
use FindBin qw($RealBin);
use lib $RealBin;
use FakeDb;
my ($tool, @a) = @ARGV;
my $h = FakeDb::home_dat(FakeDb::here());
if ($tool eq 'orabase')          { print FakeDb::home_path($h->{base} // 'base'), "\n" }
elsif ($tool eq 'orabaseconfig') { print FakeDb::home_path(FakeDb::here()), "\n" }
elsif ($tool eq 'oraversion') {
    my $v = $h->{version} // exit 1;
    print +(grep { $_ eq '-majorVersion' } @a) ? FakeDb::major($v) : $v, "\n";
}
elsif ($tool eq 'oerr') { printf "%05d, 00000, \"%s-%05d: message text of the stand-in\"\n", $a[1] // 0, uc($a[0] // ''), $a[1] // 0 }
else { exit 1 }
