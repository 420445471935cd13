-- Stand-in for the database's time zone apply script: moves the time zone to the newest.
exec dbms_dst.fake_apply;
