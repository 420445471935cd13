-- Session settings of the fix-up scripts; sqlsessend.sql undoes them.
SET ECHO OFF FEEDBACK OFF VERIFY OFF SERVEROUTPUT ON
ALTER SESSION SET "_ORACLE_SCRIPT" = TRUE;
