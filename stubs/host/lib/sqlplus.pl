#!/usr/bin/perl
# Stand-in for the database's SQL client (bin/sqlplus of a home). It reads its input as the real
# client does, answers line by line from the fake database's data file (oradata/<SID>/db.dat)
# and the shared rules (rules.txt), and applies the statements that change the database's state.
use strict;
use FindBin qw($RealBin);
use lib $RealBin;
use FakeDb;
use File::Basename qw(dirname basename);
use File::Copy qw(copy);
use POSIX qw(strftime);
$| = 1;

my $ROOT = FakeDb::root();
my $HERE = FakeDb::here();
my $SID  = FakeDb::sid();
my %set  = (feedback => 1, serveroutput => 0);
my $con;                                  # current container; undef = root (or the non-CDB)
my $spool;
my @rules = load_rules("$RealBin/rules.txt");

sub out {
    for my $l (map { split /\n/, $_, -1 } @_) { print "$l\n"; print $spool "$l\n" if $spool }
}
sub feedback { out(@_) if $set{feedback} }
sub logunknown {
    open(my $fh, '>>', "$ROOT/unknown_sql.log") or return;
    print $fh strftime('%F %T', localtime), " $SID/", ($con // 'root'), " $HERE: $_[0]\n";
}

sub load_rules {
    my @r;
    open(my $fh, '<', $_[0]) or return @r;
    while (<$fh>) { push @r, [$1, $2] if /^\s*([^#\s].*?)\s+=>\s?(.*?)\s*$/ }
    @r;
}

# ---------------------------------------------------------------- values and templates
sub pdbs { grep { length } split /,/, ($_[0]{pdbs} // '') }
sub has_con { my ($d, $c) = @_; $c eq 'CDB$ROOT' || $c eq 'PDB$SEED' || grep { $_ eq $c } pdbs($d) }
sub running { ($_[0]{running_home} // '') eq $HERE }
sub cdb { lc($_[0]{cdb} // 'no') eq 'yes' }

sub val {
    my ($d, $k, $c) = @_;
    $c //= $con;
    if ($k eq 'status') {
        return $d->{status} // '' if !defined $c || $d->{status} !~ /^OPEN/;
        my $m = FakeDb::get($d, $c, 'open_mode') // 'MOUNTED';
        return $m eq 'MOUNTED' ? 'MOUNTED' : $m eq 'MIGRATE' ? 'OPEN MIGRATE' : 'OPEN';
    }
    if ($k eq 'open_mode') { return defined $c ? FakeDb::get($d, $c, 'open_mode') // 'MOUNTED' : $d->{open_mode} // '' }
    if ($k eq 'con_id') {
        my $n = $_[2] // $c // 'CDB$ROOT';
        return !cdb($d) ? 0 : $n eq 'CDB$ROOT' ? 1 : $n eq 'PDB$SEED' ? 2 : FakeDb::get($d, $n, 'con_id') // '';
    }
    if ($k eq 'all_pdbs') { return cdb($d) ? join(',', 'PDB$SEED', pdbs($d)) : '' }
    if ($k eq 'con_name') { return $c // (cdb($d) ? 'CDB$ROOT' : $d->{db_name}) }
    if ($k =~ /^home\.(.*)/) { return FakeDb::home_dat($d->{running_home} || $HERE)->{$1} // '' }
    return FakeDb::get($d, $c, $k) // '';
}

sub fn {
    my ($d, $e, $sql) = @_;
    my ($k, $def) = split /\|/, $e, 2;
    my $v;
    if    ($k =~ /^list:(.*)/)       { $v = join "\n", grep { length } split /,/, val($d, $1) }
    elsif ($k =~ /^is:(.*?)=(.*)/)   { $v = lc val($d, $1) eq lc $2 ? 1 : 0 }
    elsif ($k =~ /^in:(.*?)=(.*)/)   { my $x = uc $2; $v = (grep { uc $_ eq $x } split /,/, val($d, $1)) ? 1 : 0 }
    elsif ($k =~ /^has:(.*?)=(.*)/)  { my $x = uc $2; $v = grep { index(uc $_, $x) == 0 } split /,/, val($d, $1) }
    elsif ($k =~ /^set:(.*)/)        { $v = length(val($d, $1)) ? 1 : 0 }
    elsif ($k =~ /^con_id:(.*)/)     { $v = has_con($d, uc $1) ? val($d, 'con_id', uc $1) : '' }
    elsif ($k =~ /^since:(.*)/)      { $v = (val($d, 'upg_start') gt $1) ? val($d, 'upg_phase') : '' }
    elsif ($k eq 'cont') {
        my ($n) = $sql =~ /name\s*=\s*'([^']+)'/i;
        $v = (defined $n && has_con($d, uc $n)) ? 1 : 0;
        while ($sql =~ /\b(application_\w+)\s*=\s*'(\w+)'/gi) {
            $v = 0 if uc(FakeDb::get($d, uc $n, lc $1) // 'NO') ne uc $2;
        }
    }
    elsif ($k =~ /^(params|param_values)$/) {
        my %p = map { /^param\.(.*)/ ? ($1 => val($d, $_)) : () } keys %$d;
        %p = (%p, map { /^\Q$con\E\.param\.(.*)/ ? ($1 => $d->{$_}) : () } keys %$d) if defined $con;
        $v = join "\n", map { my $t = $p{$_} =~ /^(TRUE|FALSE)$/i ? 1 : $p{$_} =~ /^\d+$/ ? 3 : 2;
                              $k eq 'params' ? "$_:_:NULL:_:NOSPF:_:$p{$_}:_:NULL:_:$t:_:" : "$_:_:$p{$_}" } sort keys %p;
    }
    elsif ($k =~ /^ok:(.*)/)         { $v = val($d, $1); $v = 'SUCCESS' if $v eq '' || $v eq '0' }
    else { $v = val($d, $k) }
    (length $v || !defined $def) ? $v : $def;
}

sub expand {
    my ($d, $t, $sql, @g) = @_;
    $t =~ s/\$(\d)/$g[$1 - 1] \/\/ ''/ge;
    $t =~ s/\$\{([^}]*)\}/fn($d, $1, $sql)/ge;
    $t =~ s/\\n/\n/g;
    $t;
}

# First matching rule: [answer lines] or undef.
sub answer {
    my ($d, $sql, $list) = @_;
    for my $r (@$list) {
        my ($re, $t) = @$r;
        if (my @g = $sql =~ /$re/i) { @g = () unless $#+; return [grep { length } split /\n/, expand($d, $t, $sql, @g)] }
    }
    undef;
}

sub data_rules {
    my ($d) = @_;
    my @r;
    for my $k (sort keys %$d) {
        next unless $k =~ /^(?:(.+)\.)?rule\.[^.]+$/ && (!defined $1 || (defined $con && $1 eq $con));
        push @r, [split /\s+=>\s?/, $d->{$k}, 2];
    }
    @r;
}

# ---------------------------------------------------------------- state changes
sub ora { out(@_); return 1 }
sub apply_pfile {
    my ($d, $f) = @_;
    open(my $fh, '<', $f) or return;
    while (<$fh>) { $d->{"param.$1"} = $2 if /^\s*(?:\*\.)?(\w+)\s*=\s*'?([^'\n]*?)'?\s*$/ && !/^\s*#/ }
}
sub no_param_file { my $f = shift; ora("ORA-01078: failure in processing system parameters", "LRM-00109: could not open parameter file '$f'") }
sub pdb_mode { my ($d, $m) = @_; $d->{"$_.open_mode"} = $m for pdbs($d) }
sub older_dictionary { my $d = shift; FakeDb::major(val($d, 'home.version')) != FakeDb::major($d->{catalog_version}) }

sub startup {
    my ($d, $s, $t) = @_;
    if (defined $con) {                                       # startup inside a PDB opens it
        return ora("ORA-01034: ORACLE not available") unless running($d);
        $d->{"$con.open_mode"} = 'READ WRITE'; out("Pluggable Database opened."); return 1;
    }
    return ora("ORA-01081: cannot start already-running ORACLE - shut it down first") if running($d);
    return ora("ORA-01102: cannot mount database in EXCLUSIVE mode") if length($d->{running_home} // '');
    my ($mode) = $s =~ /\b(upgrade|migrate|restrict|mount|nomount)\b/;
    $mode //= 'open';
    my ($pf) = $t =~ /pfile\s*=\s*'?([^'\s;]+)/i;
    my $home = FakeDb::home_path($HERE);
    if (defined $pf) { return no_param_file($pf) unless -f $pf }
    else {
        ($pf) = grep { -f } map { "$home/dbs/$_$SID.ora" } qw(spfile init);
        return no_param_file("$home/dbs/init$SID.ora") unless $pf;
    }
    apply_pfile($d, $pf) unless $pf =~ /spfile/;
    $d->{running_home} = $HERE;
    out("ORACLE instance started.");
    if ($mode eq 'nomount') { $d->{status} = 'STARTED'; $d->{open_mode} = ''; return 1 }
    out("Database mounted.");
    $d->{status} = 'MOUNTED'; $d->{open_mode} = 'MOUNTED';
    pdb_mode($d, 'MOUNTED'); $d->{'PDB$SEED.open_mode'} = 'MOUNTED' if cdb($d);
    return 1 if $mode eq 'mount';
    open_db($d, $mode =~ /upgrade|migrate/ ? 'upgrade' : 'read write');
    1;
}

sub open_db {
    my ($d, $how) = @_;
    if ($how !~ /upgrade/ && $how !~ /read only/ && older_dictionary($d)) {
        $d->{running_home} = ''; $d->{status} = ''; $d->{open_mode} = '';
        return ora("ORA-01092: ORACLE instance terminated. Disconnection forced", "ORA-39700: database must be opened with UPGRADE option");
    }
    $d->{status} = $how =~ /upgrade/ ? 'OPEN MIGRATE' : 'OPEN';
    $d->{open_mode} = $how =~ /read only/ ? 'READ ONLY' : 'READ WRITE';
    $d->{'PDB$SEED.open_mode'} = 'READ ONLY' if cdb($d) && $how !~ /upgrade/;
    out("Database opened.");
}

sub shutdown {
    my ($d, $s) = @_;
    if (defined $con) { $d->{"$con.open_mode"} = 'MOUNTED'; out("Pluggable Database closed."); return 1 }
    if ($s !~ /abort/) {
        out("Database closed.") if ($d->{status} // '') =~ /OPEN/;
        out("Database dismounted.") if ($d->{status} // '') ne 'STARTED';
    }
    out("ORACLE instance shut down.");
    $d->{running_home} = ''; $d->{status} = ''; $d->{open_mode} = '';
    pdb_mode($d, 'MOUNTED'); $d->{'PDB$SEED.open_mode'} = 'MOUNTED' if cdb($d);
    1;
}

sub alter_database {
    my ($d, $s) = @_;
    return ora("ORA-65040: operation not allowed from within a pluggable database") if defined $con;
    if ($s =~ /^alter database open\b(.*)/) {
        return ora("ORA-01531: a database already open by the instance") if $d->{status} =~ /OPEN/;
        return ora("ORA-01507: database not mounted") if $d->{status} eq 'STARTED';
        open_db($d, $1) or return 1;
        feedback("Database altered."); return 1;
    }
    $d->{flashback_on} = uc $1 if $s =~ /flashback (on|off)/;
    feedback("Database altered."); 1;
}

sub alter_pdb {
    my ($d, $s, $t) = @_;
    return ora("ORA-65090: operation only allowed in a container database") unless cdb($d);
    return ora("ORA-01109: database not open") unless $d->{status} =~ /OPEN/;
    my ($names, $op, $rest) = $t =~ /^alter pluggable database\s*(.*?)\s*\b(open|close)\b(.*)$/i
        or return feedback("Pluggable database altered.");
    $names =~ s/\s*except\s+(.*)//i; my %ex = map { uc($_) => 1 } split /\s*,\s*/, $1 // '';
    my $all = $names =~ /^all$/i;
    # ALL leaves out the seed, except for an open in an instance started in upgrade mode, which
    # opens the seed too (MIGRATE)
    my @seed = $op =~ /open/i && $d->{status} eq 'OPEN MIGRATE' ? ('PDB$SEED') : ();
    my @c = $all ? grep { !$ex{$_} } (@seed, pdbs($d)) : length $names ? map { uc } split /\s*,\s*/, $names : ($con // ());
    return ora("ORA-65046: operation not allowed from outside a pluggable database") unless @c;
    my ($force, $mode) = (scalar($rest =~ /force/i), lc $rest);
    for my $c (@c) {
        return ora("ORA-65011: Pluggable database $c does not exist.") unless has_con($d, $c);
        my $cur = FakeDb::get($d, $c, 'open_mode') // 'MOUNTED';
        if ($op =~ /close/i) {
            next if $cur eq 'MOUNTED' && $all;
            return ora("ORA-65020: pluggable database $c already closed") if $cur eq 'MOUNTED' && !$force;
            $d->{"$c.open_mode"} = 'MOUNTED';
        } else {
            next if $cur ne 'MOUNTED' && $all;
            return ora("ORA-65019: pluggable database $c already open") if $cur ne 'MOUNTED' && !$force;
            $d->{"$c.open_mode"} = ($mode =~ /upgrade/ || $d->{status} eq 'OPEN MIGRATE') ? 'MIGRATE'
                                 : $mode =~ /read only/ ? 'READ ONLY' : 'READ WRITE';
            $d->{"$c.restricted"} = $mode =~ /restricted/ ? 'YES' : 'NO';
        }
    }
    feedback("Pluggable database altered."); 1;
}

sub restore_point {
    my ($d, $s, $t) = @_;
    my ($op, $n) = $t =~ /^(create|drop)\s+restore point\s+(\S+)/i;
    my @rp = grep { length } split /,/, $d->{restore_points} // '';
    my $has = grep { uc $_ eq uc $n } @rp;
    my $snap = FakeDb::dbdir() . "/rp_\U$n\E.dat";
    if (lc $op eq 'create') {
        return ora("ORA-38778: Restore point '\U$n\E' already exists") if $has;
        $d->{restore_points} = join ',', @rp, uc $n;
        FakeDb::write_kv($d, $snap);
        feedback("Restore point created.");
    } else {
        return ora("ORA-38780: Restore point '\U$n\E' does not exist.") unless $has;
        $d->{restore_points} = join ',', grep { uc $_ ne uc $n } @rp;
        unlink $snap; feedback("Restore point dropped.");
    }
    1;
}

my $STATE = qr/^(?:.+\.)?(?:running_home|status|open_mode|restricted|restore_points)$/;
sub flashback {
    my ($d, $s, $t) = @_;
    my ($n) = $t =~ /restore point\s+(\S+?);?$/i;
    return ora("ORA-38757: Database must be mounted and not open to FLASHBACK.") unless $d->{status} eq 'MOUNTED';
    my $snap = FakeDb::read_kv(FakeDb::dbdir() . "/rp_\U$n\E.dat");
    return ora("ORA-38780: Restore point '\U$n\E' does not exist.") unless @{ $snap->{_lines} };
    for my $k (grep { !/^_/ && !/$STATE/ } keys %$d, keys %$snap) { $d->{$k} = $snap->{$k} }
    feedback("Flashback complete."); 1;
}

sub create_spfile {
    my ($d, $s, $t) = @_;
    my ($sp, $pf) = $t =~ /spfile\s*=\s*'([^']+)'\s*from\s+pfile\s*=\s*'([^']+)'/i;
    return no_param_file($pf // '') unless defined $pf && -f $pf;
    copy($pf, $sp) or return ora("ORA-27040: file create error, unable to create file");
    feedback("File created."); 1;
}

sub table {
    my ($d, $s) = @_;
    my ($op, $n) = $s =~ /^(create|drop) table\s+([\w\$#.]+)/;
    my @t = grep { length } split /,/, $d->{tables} // '';
    my $has = grep { $_ eq $n } @t;
    if ($op eq 'create') {
        return ora("ORA-00955: name is already used by an existing object") if $has;
        $d->{tables} = join ',', @t, $n; feedback("Table created.");
    } else {
        return ora("ORA-00942: table or view does not exist") unless $has;
        $d->{tables} = join ',', grep { $_ ne $n } @t; feedback("Table dropped.");
    }
    1;
}

sub describe {
    my ($d, $s, $t) = @_;
    my ($f) = $t =~ /=>\s*'([^']+)'/;
    FakeDb::write_kv($d, $f); feedback("PL/SQL procedure successfully completed."); 0;
}

sub create_pdb {
    my ($d, $s, $t) = @_;
    my ($n, $f) = $t =~ /create pluggable database\s+(\S+)\s+using\s+'([^']+)'/i;
    $n = uc $n;
    return ora("ORA-65012: Pluggable database $n already exists.") if has_con($d, $n);
    my $x = FakeDb::read_kv($f);
    for my $k (grep { !/^_/ && !/$STATE/ && !/\./ } keys %$x) { $d->{"$n.$k"} = $x->{$k} unless $k =~ /^(cdb|pdbs|db_name|db_unique_name|instance_name)$/ }
    $d->{pdbs} = join ',', pdbs($d), $n;
    $d->{"$n.con_id"} = 2 + scalar pdbs($d);
    $d->{"$n.open_mode"} = 'MOUNTED';
    feedback("Pluggable database created."); 1;
}

sub alter_session {
    my ($d, $s, $t) = @_;
    if ($t =~ /container\s*=\s*([\w\$]+)/i) {
        my $c = uc $1;
        return ora("ORA-65090: operation only allowed in a container database") unless cdb($d);
        return ora("ORA-65011: Pluggable database $c does not exist.") unless has_con($d, $c);
        $con = $c eq 'CDB$ROOT' ? undef : $c;
    }
    feedback("Session altered."); 0;
}

sub alter_system {
    my ($d, $s, $t) = @_;
    $d->{(defined $con ? "$con." : '') . "param.\L$1"} = $2 if $t =~ /\bset\s+(\w+)\s*=\s*'?([^'\s;]*)'?/i;
    feedback("System altered."); 1;
}

my @BUILTIN = (
    [qr/^startup\b/, \&startup], [qr/^shutdown\b/, \&shutdown],
    [qr/^alter database\b/, \&alter_database], [qr/^alter pluggable database\b/, \&alter_pdb],
    [qr/^alter session\b/, \&alter_session], [qr/^alter system\b/, \&alter_system],
    [qr/^(create|drop) restore point\b/, \&restore_point], [qr/^flashback database\b/, \&flashback],
    [qr/^create spfile\b/, \&create_spfile], [qr/^(create|drop) table\b/, \&table],
    [qr/^create pluggable database\b/, \&create_pdb],
    [qr/^exec(ute)? dbms_stats\.set_global_prefs\s*\(\s*'concurrent'\s*,\s*'(\w+)'/,
        sub { $_[0]{concurrent} = uc $2; feedback("PL/SQL procedure successfully completed."); 1 }],
    [qr/^exec(ute)? dbms_pdb\.describe\b/, \&describe],
    [qr/^purge dba_recyclebin$/, sub { $_[0]{(defined $con ? "$con." : '') . 'recyclebin_objects'} = 0; feedback("DBA Recyclebin purged."); 1 }],
    [qr/^(begin |exec(ute)? )(sys\.)?dbms_stats\.gather_dictionary_stats\b/,
        sub { $_[0]{(defined $con ? "$con." : '') . 'dictionary_stats_stale'} = 0; feedback("PL/SQL procedure successfully completed."); 1 }],
    [qr/^exec(ute)? dbms_dst\.fake_apply\b/,
        sub { $_[0]{timezone_version} = val($_[0], 'home.tz_latest'); feedback("PL/SQL procedure successfully completed."); 1 }],
    # the block of the program's own time zone script that ends the move to the home's newest file
    [qr/^declare\b.*\bdbms_dst\.end_upgrade\b/,
        sub { $_[0]{(defined $con ? "$con." : '') . 'timezone_version'} = val($_[0], 'home.tz_latest'); feedback("PL/SQL procedure successfully completed."); 1 }],
);

# ---------------------------------------------------------------- statements
sub run_plsql {
    my ($d, $t) = @_;
    my $err;
    while ($t =~ /execute\s+immediate\s+'((?:[^']|'')*)'/gi) {
        (my $x = $1) =~ s/''/'/g;
        local *STDOUT; my $buf = ''; open(STDOUT, '>', \$buf);
        my $sv = $set{feedback}; $set{feedback} = 0; statement($d, $x); $set{feedback} = $sv;
        close STDOUT;
        if ($buf =~ /^ORA-0*(\d+)/m) { $err = $buf unless $t =~ /-0*$1\b/; last }
    }
    return out($err =~ s/\n$//r, "ORA-06512: at line 1") if $err;
    out("SUCCESS") if $set{serveroutput} && $t =~ /put_line/i;
    feedback("PL/SQL procedure successfully completed.");
}

sub statement {
    my ($d, $t) = @_;
    $t =~ s/^\s+|[\s;]+$//g;
    (my $s = lc $t) =~ s/\s+/ /g;
    my $plsql = $s =~ /^(declare|begin)\b/;
    my $ans = answer($d, $s, [data_rules($d)]);
    return print_answer($ans, $plsql) if $ans;
    unless (running($d) || $s =~ /^startup\b/) {
        out("ORA-01034: ORACLE not available");
        out("ORA-27101: shared memory realm does not exist") if $s =~ /^shutdown\b/;
        return;
    }
    for my $b (@BUILTIN) { return $b->[1]->($d, $s, $t) if $s =~ $b->[0] }
    my $open = val($d, 'status') =~ /OPEN/;
    return out("ORA-01507: database not mounted") if ($d->{status} // '') eq 'STARTED' && $s =~ /v\$database/;
    return out("ORA-01219: database or pluggable database not open: queries allowed on fixed tables or views only")
        if !$open && ($plsql || $s =~ /^(select|with)\b/ && $s !~ /v\$|\bdual\b/);
    $ans = answer($d, $s, \@rules);
    return print_answer($ans, $plsql) if $ans;
    return run_plsql($d, $t) if $plsql;
    logunknown($s);
    feedback("no rows selected") if $s =~ /^(select|with)\b/;
    0;
}

sub print_answer {
    my ($ans, $plsql) = @_;
    my @err = grep { /^(ORA|PLS|SP2)-/ } @$ans;
    if ($plsql) { out(@$ans) if $set{serveroutput} || @err; feedback("PL/SQL procedure successfully completed.") unless @err }
    else { out(@$ans); feedback('', @$ans == 1 ? "1 row selected." : scalar(@$ans) . " rows selected.") if !@err && @$ans;
           feedback("no rows selected") unless @$ans }
    0;
}

sub run_stmt {
    my $t = shift;
    select(undef, undef, undef, FakeDb::home_dat($HERE)->{sql_delay} // 0);   # a slow database, for tests
    FakeDb::with_db(sub { statement($_[0], $t) });
}

# ---------------------------------------------------------------- SQL*Plus commands and input
my $CMD = qr/^(set|prompt|pro|@|@@|sta|start|spool|startup|shutdown|exec|execute|var|variable|col|column|rem|remark|whenever|exit|quit|def|define|conn|connect|host|show|timing|--)$/i;

sub command {
    my ($l, $dir) = @_;
    (my $c = $l) =~ s/^\s+|\s*;?\s*$//g;
    my ($w, $rest) = $c =~ /^(@@|@|\S+)\s*(.*)$/;
    $w = lc $w;
    if ($w eq 'set') {
        while ($rest =~ /\b(feedback|serveroutput|serverout)\s+(\w+)/gi) { $set{lc($1) =~ /^serv/ ? 'serveroutput' : 'feedback'} = lc $2 ne 'off' }
    }
    elsif ($w =~ /^pro/)             { out($rest) }
    elsif ($w =~ /^(@@?|sta|start)$/) {
        my ($f) = split ' ', $rest;
        $f .= '.sql' unless basename($f) =~ /\./;
        $f = ($w eq '@@' ? $dir : $ENV{SQLPATH} // '.') . "/$f" unless $f =~ m{^/} || -f $f;
        open(my $fh, '<', $f) or return out(qq{SP2-0310: unable to open file "$f"});
        read_input($fh, dirname($f));
    }
    elsif ($w eq 'spool')            { close $spool if $spool; undef $spool; open($spool, '>>', $rest) if lc $rest ne 'off' }
    elsif ($w =~ /^(startup|shutdown|exec|execute)$/) { run_stmt($c) }
    elsif ($w =~ /^(exit|quit)$/)    { exit 0 }
}

sub read_input {
    my ($fh, $dir) = @_;
    my ($buf, $plsql) = ('', 0);
    while (my $l = <$fh>) {
        $l =~ s/\r?\n$//;
        if ($buf eq '') {
            next if $l =~ /^\s*$/ || $l =~ m{^\s*/\s*$} || $l =~ /^\s*--/;
            my ($w) = $l =~ /^\s*(@@|@|[^\s;]+)/;
            if ($w =~ $CMD) { command($l, $dir); next }
            $plsql = $l =~ /^\s*(declare|begin|create\s+(or\s+replace\s+)?(procedure|function|package|trigger|type))\b/i;
        }
        if ($plsql) {
            if ($l =~ m{^\s*/\s*$}) { run_stmt($buf); $buf = '' } else { $buf .= "$l\n" }
        } elsif ($l =~ /^\s*$/)      { $buf = '' }                    # a blank line ends an unterminated statement unrun
        elsif ($l =~ m{^\s*/\s*$})   { run_stmt($buf); $buf = '' }
        elsif ($l =~ /;\s*$/)        { run_stmt("$buf$l"); $buf = '' }
        else                         { $buf .= "$l\n" }
    }
}

read_input(\*STDIN, '.');
exit 0;
