-- The npserver database: the tables, views and sequences the server uses, and the seed rows
-- the first login needs. Types are kept to forms that both the Oracle and the SQL Server
-- dialects accept.

-- Operators, groups and account sets
create table t_sys_operator (
  operatorid numeric(18) not null primary key,
  operatorcode varchar(40),
  operatorname varchar(100),
  password varchar(64),
  usestatus numeric(2) default 1,
  accountsetid numeric(18),
  accgrpid numeric(18),
  isaccgrpadmin numeric(2) default 0
);
create sequence t_sys_operator_seq start with 100;

create table t_sys_operator_grp (
  grpid numeric(18) not null primary key,
  grpcode varchar(40),
  grpname varchar(100),
  usestatus numeric(2) default 1,
  accountsetid numeric(18)
);
create sequence t_sys_operator_grp_seq start with 100;

create table t_sys_operator_to_grp (
  seqid numeric(18) not null primary key,
  grpid numeric(18),
  operatorid numeric(18),
  usestatus numeric(2) default 1
);
create sequence t_sys_operator_to_grp_seq start with 100;

create table t_sys_accountset (
  accountsetid numeric(18) not null primary key,
  accountsetname varchar(100),
  usestatus numeric(2) default 1,
  accgrpid numeric(18),
  companyname varchar(200),
  cipcompanyname varchar(64),
  startyear numeric(4),
  startmonth numeric(2),
  iscommonperiod numeric(2),
  isthirteenperiod numeric(2),
  fmid numeric(18),
  symbol varchar(10),
  fmname varchar(40),
  glcheckout numeric(2) default 0,
  facheckout numeric(2) default 0,
  cmcheckout numeric(2) default 0,
  acctrade varchar(100)
);
create sequence t_sys_accountset_seq start with 100;

create table t_sys_operator_accountset (
  seqid numeric(18) not null primary key,
  operatorid numeric(18),
  accountsetid numeric(18)
);
create sequence t_sys_operator_accountset_seq start with 100;

-- Accounting years and periods
create table t_sys_period_grp (
  masterid numeric(18) not null primary key,
  iscommon numeric(2),
  accyear numeric(4),
  monthcnt numeric(2),
  accountsetid numeric(18)
);
create sequence t_sys_period_grp_seq start with 100;

create table t_sys_period (
  periodid numeric(18) not null primary key,
  accyear numeric(4),
  accmonth numeric(2),
  begindate timestamp,
  enddate timestamp,
  logicmm numeric(6),
  masterid numeric(18),
  accountsetid numeric(18)
);
create sequence t_sys_period_seq start with 100;


-- Key counters that stand for sequences on SQL Server (SequenceService.genSqlserverSequence)
create table t_sys_sequence (
  seqname varchar(100) not null primary key,
  seqvalue numeric(18)
);

-- Database manager: the data dictionary of tables, columns, keys, indexes and foreign keys
create table sys_table_cn (
  seqid numeric(18) not null primary key,
  tablename varchar(100),
  kinds numeric(2)
);
create sequence sys_table_cn_seq start with 100;

create table sys_column_cn (
  seqid numeric(18) not null primary key,
  tablename varchar(100),
  colname varchar(100),
  data_type varchar(40),
  data_length numeric(10),
  data_size numeric(10),
  data_scale numeric(10),
  nullable numeric(2),
  memo varchar(200),
  sequence varchar(100),
  column_id numeric(10)
);
create sequence sys_column_cn_seq start with 100;

create table sys_pk (
  seqid numeric(18) not null primary key,
  tablename varchar(100),
  pkname varchar(100),
  cols varchar(400)
);
create sequence sys_pk_seq start with 100;

create table sys_index (
  seqid numeric(18) not null primary key,
  tablename varchar(100),
  indexname varchar(100),
  cols varchar(400),
  isunique numeric(2)
);
create sequence sys_index_seq start with 100;

create table sys_foreignkey (
  seqid numeric(18) not null primary key,
  tablename varchar(100),
  foreignkeyname varchar(100),
  col varchar(400),
  reftable varchar(100),
  refcol varchar(400)
);
create sequence sys_foreignkey_seq start with 100;

-- Seed: the administrator of account-set group 1, operator code admin, empty password
insert into t_sys_operator (operatorid, operatorcode, operatorname, password, usestatus, accgrpid, isaccgrpadmin)
  values (1, 'admin', 'admin', null, 1, 1, 1);
