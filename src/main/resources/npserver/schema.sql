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

-- Smart platform: controller settings (ControllerSaveDbprocess), a name and the class that serves it
create table t_smart_controller (
  seqid numeric(18) not null primary key,
  ctrlname varchar(100),
  classname varchar(200)
);
create sequence t_smart_controller_seq start with 100;

create table t_smart_func (
  seqid numeric(18) not null primary key,
  ctrlname varchar(100),
  classname varchar(200)
);
create sequence t_smart_func_seq start with 100;

create table t_smart_dev (
  seqid numeric(18) not null primary key,
  ctrlname varchar(100),
  classname varchar(200)
);
create sequence t_smart_dev_seq start with 100;

create table t_smart_service (
  seqid numeric(18) not null primary key,
  ctrlname varchar(100),
  classname varchar(200)
);
create sequence t_smart_service_seq start with 100;

-- Business period close flags (BusiCheckoutService), checkout 1 = closed
create table t_busi_period_checkout (
  accountsetid numeric(18) not null,
  accyear numeric(4) not null,
  accmonth numeric(2) not null,
  checkout numeric(2) default 0,
  primary key (accountsetid, accyear, accmonth)
);

-- Goods (GoodsService, GoodsDynamic)
create table pub_goods (
  goodsid numeric(18) not null primary key,
  goodscode varchar(40),
  goodsname varchar(100),
  accmode numeric(2),
  unitsid numeric(18),
  unitid numeric(18),
  lowestqty numeric(18,4),
  highestqty numeric(18,4),
  saveqty numeric(18,4),
  suprice numeric(18,6),
  saprice numeric(18,6),
  sulimitprice numeric(18,6),
  salimitprice numeric(18,6),
  sarate numeric(8,4),
  surate numeric(8,4),
  auxname varchar(200),
  isleaf numeric(2),
  islot numeric(2),
  isbatch numeric(2),
  storeid numeric(18),
  posid numeric(18),
  usestatus numeric(2),
  credate timestamp,
  inputmanid numeric(18),
  accountsetid numeric(18)
);
create sequence pub_goods_seq start with 100;
-- Authority: rights items of operators and groups, the operation menu, the products an operator
-- may use, the companies data rights narrow to, and the account-set parameters that switch data
-- rights on (AG.03-AG.08)
create table t_operator_auth (
  seqid numeric(18) not null primary key,
  accountsetid numeric(18),
  operatorid numeric(18),
  authitemname varchar(200),
  authitemvalue varchar(2000)
);
create sequence t_operator_auth_seq start with 100;

create table nfn_group_auth (
  seqid numeric(18) not null primary key,
  accountsetid numeric(18),
  groupid numeric(18),
  authitemname varchar(200),
  authitemvalue varchar(2000)
);
create sequence nfn_group_auth_seq start with 100;

create view nfn_operator_accountset as
  select operatorid, accountsetid from t_sys_operator_accountset;

create view nfn_operator_group as
  select grpid groupid, operatorid from t_sys_operator_to_grp;

create view t_sys_operator_accountset_v as
  select oa.seqid, oa.operatorid, o.operatorcode, o.operatorname, oa.accountsetid, a.accountsetname
  from t_sys_operator_accountset oa
  join t_sys_operator o on o.operatorid = oa.operatorid
  left join t_sys_accountset a on a.accountsetid = oa.accountsetid;

create view t_sys_operator_to_grp_v as
  select g.seqid, g.grpid, g.operatorid, o.accgrpid, o.isaccgrpadmin
  from t_sys_operator_to_grp g
  join t_sys_operator o on o.operatorid = g.operatorid;

create table t_sys_operate_menu (
  prodname varchar(100),
  modulename varchar(100),
  authitemname varchar(200),
  checkversion numeric(2),
  ordernum numeric(6),
  qryauthflag numeric(2)
);

create table t_sys_operator_prod (
  operatorid numeric(18),
  productid numeric(18)
);

create table pub_company (
  companyid numeric(18) not null primary key,
  companycode varchar(40),
  companyname varchar(200),
  isleaf numeric(2),
  credate timestamp,
  inputmanid numeric(18),
  usestatus numeric(2),
  accountsetid numeric(18)
);

create table t_sys_param (
  accountsetid numeric(18),
  paramcode varchar(40),
  paramvalue varchar(200)
);

-- Seed: the administrator of account-set group 1, operator code admin, empty password
insert into t_sys_operator (operatorid, operatorcode, operatorname, password, usestatus, accgrpid, isaccgrpadmin)
  values (1, 'admin', 'admin', null, 1, 1, 1);
