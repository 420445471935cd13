#!/usr/bin/perl
# Stand-in for the database's upgrade driver (rdbms/admin/catctl.pl of a home). It lists its
# phases for -y; otherwise it needs the database open for upgrade from this home, writes the log
# files the program reads, moves the phase forward in the data file, stops when the abort file
# appears or the instance goes down, and leaves the container at this home's version.
use strict;
use FindBin qw($RealBin);
use lib "$RealBin/../../../lib";
use FakeDb;
use Getopt::Std;
use File::Basename qw(basename);
use File::Copy qw(copy);
use POSIX qw(strftime);
$| = 1;

my %o;
getopts('Al:i:d:c:n:Iu:f:RSy', \%o) or die "CATCTL FATAL ERROR: bad arguments\n";
my $script = $ARGV[0] // 'catupgrd.sql';
my $home = FakeDb::home_dat(FakeDb::here());
my $phases = $home->{upgrade_phases} || 20;
my $compile = $o{S};

if ($o{y}) { print "[phase $_] type is 1 with 1 Files\n" for 0 .. $phases - 1; exit 0 }

(my $c = $o{c} // '') =~ s/^['"]|['"]$//g;
my $pdb = ($c ne '' && uc $c ne 'CDB$ROOT') ? uc $c : undef;
my $dir = $o{l} // '.';
my $abort = "$dir/catctl_abort.txt";
(my $base = basename($script)) =~ s/\.sql$//;
my $id = $o{i} // '';
$id .= 'cdbroot' if uc $c eq 'CDB$ROOT' && $id !~ /cdbroot$/;
my $log = "$dir/$base${id}0.log";
sub fatal { print "CATCTL FATAL ERROR: $_[0]\n"; exit 1 }

my ($ok, $why, $fail, $from) = FakeDb::with_db(sub {
    my $d = shift;
    return (0, "database $ENV{ORACLE_SID} not found") unless @{ $d->{_lines} };
    return (0, "database not running from $ENV{ORACLE_HOME}") if ($d->{running_home} // '') ne FakeDb::here();
    my $st = $d->{status} // '';
    $st = { MOUNTED => 'MOUNTED', MIGRATE => 'OPEN MIGRATE' }->{ FakeDb::get($d, $pdb, 'open_mode') // 'MOUNTED' } // 'OPEN'
        if defined $pdb && $st =~ /OPEN/;
    return (0, "container " . ($pdb // 'root') . " is $st, not OPEN MIGRATE") unless $st eq 'OPEN MIGRATE' || ($compile && $st =~ /^OPEN/);
    $d->{ ($pdb ? "$pdb." : '') . 'upg_start' } = strftime('%Y-%m-%d %H:%M:%S', localtime) unless $compile;
    (1, '', FakeDb::get($d, $pdb, 'upgrade_error') // '', $o{R} ? FakeDb::get($d, $pdb, 'upg_phase') || 0 : 0);
});
fatal($why) unless $ok;

open(my $lf, '>', $log) or fatal("cannot write $log");
select((select($lf), $| = 1)[0]);
print "Running $script for ", ($pdb // 'root'), ", log $log\n";
my ($ephase, $eline) = split /:/, $fail, 2;
my $n = $compile ? 1 : $phases;
for my $p (($compile ? 0 : $from) .. $n - 1) {
    if (-e $abort) { unlink $abort; print $lf "CATCTL FATAL ERROR: abort file found\n"; fatal("aborted at phase $p") }
    print $lf "[phase $p] type is 1 with 1 Files\n";
    print $lf "$eline\n" if length $fail && $p == $ephase;
    my ($up) = FakeDb::with_db(sub {      # the instance may have been shut down meanwhile
        return 0 if ($_[0]{running_home} // '') ne FakeDb::here();
        $_[0]{ ($pdb ? "$pdb." : '') . 'upg_phase' } = $p unless $compile; 1 });
    unless ($up) { print $lf "ORA-01034: ORACLE not available\n"; fatal("database down at phase $p") }
    select(undef, undef, undef, $ENV{FAKEDB_PHASE_DELAY} // $home->{phase_delay} // 0);
}

FakeDb::with_db(sub {
    my $d = shift;
    my $k = $pdb ? "$pdb." : '';
    if ($compile) { $d->{"${k}invalid_objects"} = 0; return 1 }
    $d->{"${k}catalog_version"} = $home->{version};
    $d->{"${k}invalid_objects"} = FakeDb::get($d, $pdb, 'invalid_after_upgrade') // 0;
    if ($pdb) { $d->{"$pdb.open_mode"} = 'READ WRITE' }
    else      { $d->{status} = 'OPEN'; $d->{open_mode} = 'READ WRITE' }   # restarted in normal mode
    if ($o{A}) {                                                            # the pfile it ran with
        open(my $pf, '>', "$dir/during_upgrade_pfile_catctl.ora");
        for (sort keys %$d) { print $pf "*.$1='$d->{$_}'\n" if /^param\.(.*)/ }
    }
    1;
});
print $lf "Upgrade of ", ($pdb // 'root'), " completed at version $home->{version}\n" unless $compile;
print "$script completed for ", ($pdb // 'root'), "\n";
exit 0;
