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

-- Account-set parameters, period close flags, currencies and the chart of accounts
create table t_sys_param (
  accountsetid numeric(18),
  paramcode varchar(20),
  paramvalue varchar(200)
);

create table t_sys_period_checkout (
  accountsetid numeric(18),
  accyear numeric(4),
  accmonth numeric(2),
  logicmm numeric(6),
  checkout numeric(2) default 0
);

create table pub_formoney (
  fmid numeric(18) not null primary key,
  symbol varchar(20),
  fmname varchar(40),
  extype numeric(2),
  convertype numeric(2),
  exchange numeric(18,8),
  fmflag numeric(2),
  accountsetid numeric(18)
);
create sequence pub_formoney_seq start with 100;

create table t_gl_account (
  accountid numeric(18) not null primary key,
  accountsetid numeric(18),
  accountcode varchar(40),
  accountname varchar(100),
  fullname varchar(200),
  direction numeric(2),
  accounttypeid numeric(18),
  opcode varchar(20),
  accountstage numeric(2),
  fmid numeric(18),
  unitsid numeric(18),
  unitid numeric(18),
  controlsystem varchar(40),
  attcashflowid numeric(18),
  cashflowid numeric(18),
  profitflag numeric(2),
  yprofitflag numeric(2),
  dprofitflag numeric(2),
  foreignaccounting numeric(2),
  goodsaccounting numeric(2),
  numberaccounting numeric(2),
  busiaccounting numeric(2),
  budgetaccounting numeric(2),
  deptaccounting numeric(2),
  companyaccounting numeric(2),
  manaccounting numeric(2),
  projectaccounting numeric(2),
  ext1flag numeric(2),
  ext2flag numeric(2),
  ext3flag numeric(2),
  ext4flag numeric(2),
  ext5flag numeric(2),
  ext6flag numeric(2),
  isleaf numeric(2),
  cashflag numeric(2),
  deficit numeric(2),
  journal numeric(2),
  transferexchange numeric(2),
  usestatus numeric(2) default 1
);
create view t_gl_account_v as select * from t_gl_account;

create table t_gl_accountbalance (
  seqid numeric(18) not null primary key,
  accyear numeric(4),
  accmonth numeric(2),
  accountsetid numeric(18)
);

-- System log
create table pub_logs (
  logsid numeric(18) not null primary key,
  logstype numeric(4),
  logsdate timestamp,
  operatorid numeric(18),
  operatorcode varchar(40),
  accountsetid numeric(18),
  sourceid numeric(18),
  memo varchar(400)
);
create sequence pub_logs_seq start with 100;

-- Operators' account sets, authority items, hidden columns and print plans
create view t_sys_operator_accountset_v as
  select a.seqid, a.operatorid, b.operatorcode, b.operatorname, a.accountsetid, c.accountsetname
  from t_sys_operator_accountset a join t_sys_operator b on b.operatorid = a.operatorid
  join t_sys_accountset c on c.accountsetid = a.accountsetid;

create table t_operator_auth (
  seqid numeric(18) not null primary key,
  operatorid numeric(18),
  accountsetid numeric(18),
  authitemname varchar(100),
  authitemvalue varchar(400)
);

create table nfn_group_auth (
  seqid numeric(18) not null primary key,
  groupid numeric(18),
  accountsetid numeric(18),
  authitemname varchar(100),
  authitemvalue varchar(400)
);

create table t_colintodis_usergroup_auth (
  seqid numeric(18) not null primary key,
  grpid numeric(18),
  pagename varchar(100),
  compname varchar(100),
  accountsetid numeric(18),
  hidecol varchar(100)
);
create sequence t_col_usergroup_auth_seq start with 100;

create table t_colintodis_user_auth (
  seqid numeric(18) not null primary key,
  operatorid numeric(18),
  pagename varchar(100),
  compname varchar(100),
  accountsetid numeric(18),
  hidecol varchar(100)
);
create sequence t_colintodis_user_auth_seq start with 100;

create table t_sys_printtopage (
  planname varchar(100),
  pagename varchar(100)
);

-- Seed: the administrator of account-set group 1, operator code admin, empty password
insert into t_sys_operator (operatorid, operatorcode, operatorname, password, usestatus, accgrpid, isaccgrpadmin)
  values (1, 'admin', 'admin', null, 1, 1, 1);
