# Stand-in for the database server's data: finds, reads and writes the key=value data file of one
# fake database (description and state), under an exclusive lock for every read-modify-write.
package FakeDb;
use strict;
use Fcntl qw(:flock);
use File::Basename qw(dirname basename);
use Cwd qw(abs_path);

# Root of this copy: $FAKEDB_ROOT, else the folder holding the home in $ORACLE_HOME.
sub root { $ENV{FAKEDB_ROOT} || dirname(abs_path($ENV{ORACLE_HOME} // '.') // '.') }
# Name of the home we run from, as kept in running_home (relative to root when inside it).
sub here {
    my $h = abs_path($ENV{ORACLE_HOME} // '') // ($ENV{ORACLE_HOME} // '');
    dirname($h) eq root() ? basename($h) : $h;
}
sub home_path { my $h = shift; $h =~ m{^/} ? $h : root() . "/$h" }
sub sid { $ENV{ORACLE_SID} // '' }
sub dbdir {
    my $d = root() . '/oradata/' . sid();
    -d $d ? $d : root() . '/oradata/' . uc(sid());
}

# Reads a key=value file into {k => v, _lines => [...], _file => path}.
sub read_kv {
    my ($file) = @_;
    my $d = { _file => $file, _lines => [] };
    open(my $fh, '<', $file) or return $d;
    while (my $l = <$fh>) {
        chomp $l; push @{ $d->{_lines} }, $l;
        $d->{$1} = $2 if $l =~ /^\s*([^#=\s][^=]*?)\s*=(.*)$/;
    }
    close $fh; $d;
}

# Writes the data back, keeping comments and the order of the keys; new keys go at the end.
sub write_kv {
    my ($d, $file) = @_;
    $file //= $d->{_file};
    my (%seen, @out);
    for my $l (@{ $d->{_lines} }) {
        if ($l =~ /^\s*([^#=\s][^=]*?)\s*=/) {
            my $k = $1; $seen{$k} = 1;
            push @out, "$k=$d->{$k}" if defined $d->{$k};
        } else { push @out, $l }
    }
    push @out, "$_=$d->{$_}" for grep { !/^_/ && !$seen{$_} && defined $d->{$_} } sort keys %$d;
    open(my $fh, '>', "$file.tmp") or die "cannot write $file: $!";
    print $fh "$_\n" for @out;
    close $fh; rename("$file.tmp", $file);
}

# Runs $code->($data) with the data file locked; writes it back if $code changed it.
sub with_db {
    my ($code) = @_;
    my $file = dbdir() . '/db.dat';
    open(my $lk, '>>', "$file.lock") or die "cannot lock $file: $!";
    flock($lk, LOCK_EX);
    my $d = read_kv($file);
    my $flat = sub { join "\n", map { "$_=" . ($d->{$_} // '') } grep { !/^_/ } sort keys %$d };
    my $before = $flat->();
    my @r = $code->($d);
    write_kv($d) if $flat->() ne $before;
    close $lk;
    @r;
}

sub home_dat { read_kv(home_path($_[0]) . '/home.dat') }

# Value of key $k in container $con: "CON.k" wins over "k".
sub get { my ($d, $con, $k) = @_; (defined $con && defined $d->{"$con.$k"}) ? $d->{"$con.$k"} : $d->{$k} }

# Version major number.
sub major { (split /\./, $_[0] // '0')[0] }

1;
