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
  usestatus numeric(2) default 0,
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
  companytype numeric(2),
  isleaf numeric(2),
  credate timestamp,
  inputmanid numeric(18),
  usestatus numeric(2),
  accountsetid numeric(18)
);

-- Excel import and export plans (t_sys_impexp_v: a plan's header with each of its columns),
-- the extension bindings the import reads, and the voucher staging tables voucher plans import into
create table t_sys_impexp_doc (
  seqid numeric(18) not null primary key,
  planname varchar(100),
  pagename varchar(100),
  ifdocdtl numeric(2),
  dynamicclassname varchar(200),
  inserttoctable varchar(100),
  docpk varchar(100),
  docseq varchar(100),
  insertdtltable varchar(100),
  dtlpk varchar(100),
  dtlseq varchar(100),
  docundtlcol varchar(100),
  accountsetflag numeric(2),
  docwheres varchar(400)
);
create sequence t_sys_impexp_doc_seq start with 100;

create table t_sys_impexp_dtl (
  seqdtlid numeric(18) not null primary key,
  seqid numeric(18),
  sortno numeric(6),
  exceltitle varchar(100),
  colname varchar(100),
  coltype numeric(2),
  impflag numeric(2),
  expflag numeric(2),
  docflag numeric(2),
  dtlflag numeric(2),
  onlyflag numeric(2),
  initvalue varchar(100),
  ifdate numeric(2),
  ifaccountset numeric(2),
  uniontable varchar(100),
  wheres varchar(400),
  unioncol varchar(100),
  getcol varchar(100)
);
create sequence t_sys_impexp_dtl_seq start with 100;

create view t_sys_impexp_v as
  select a.seqid, a.planname, a.pagename, a.ifdocdtl, a.dynamicclassname, a.inserttoctable, a.docpk, a.docseq,
    a.insertdtltable, a.dtlpk, a.dtlseq, a.docundtlcol, a.accountsetflag, a.docwheres, b.seqdtlid, b.sortno,
    b.exceltitle, b.colname, b.coltype, b.impflag, b.expflag, b.docflag, b.dtlflag, b.onlyflag, b.initvalue,
    b.ifdate, b.ifaccountset, b.uniontable, b.wheres, b.unioncol, b.getcol
  from t_sys_impexp_doc a, t_sys_impexp_dtl b where a.seqid = b.seqid;

-- Account-set parameters and default data (new account set, SYS:引入缺省数据)
create table t_sys_param (
  paramid numeric(18) not null primary key,
  paramcode varchar(20),
  paramname varchar(100),
  paramvalue varchar(100),
  accountsetid numeric(18)
);
create sequence t_sys_param_seq start with 100;

create table t_gl_cashflowitem (
  cashflowid numeric(18) not null primary key,
  isleaf numeric(2),
  cashflowcode varchar(40),
  cashflowname varchar(100),
  isatt numeric(2),
  accountsetid numeric(18),
  cashflowfullname varchar(200)
);
create sequence t_gl_cashflowitem_seq start with 100;

create table t_gl_accounttype (
  accounttypeid numeric(18) not null primary key,
  isleaf numeric(2),
  accounttypecode varchar(40),
  accounttypename varchar(100),
  typeflag numeric(6),
  accountsetid numeric(18)
);
create sequence t_gl_accounttype_seq start with 100;

create table t_gl_vouchertype (
  vouchertypeid numeric(18) not null primary key,
  vouchertypename varchar(100),
  usestatus numeric(2),
  serialnumlen numeric(4),
  limitmutidc numeric(2),
  shortname varchar(20),
  accountsetid numeric(18)
);
create sequence t_gl_vouchertype_seq start with 100;

create table t_gl_aging_case (
  caseid numeric(18) not null primary key,
  isdefault numeric(2),
  casename varchar(100),
  accountsetid numeric(18)
);
create sequence t_gl_aging_case_seq start with 100;

create table t_ss_aging_case (
  caseid numeric(18) not null primary key,
  isdefault numeric(2),
  casename varchar(100),
  accountsetid numeric(18)
);
create sequence t_ss_aging_case_seq start with 100;

create table t_gl_aging_scheme (
  seqid numeric(18) not null primary key,
  commodityid numeric(18),
  periodtype numeric(4),
  periodnum varchar(20),
  memo varchar(200),
  startnum numeric(10),
  endnum numeric(10),
  accountsetid numeric(18),
  caseid numeric(18)
);
create sequence t_gl_aging_scheme_seq start with 100;

create table t_ss_aging_scheme (
  seqid numeric(18) not null primary key,
  commodityid numeric(18),
  periodtype numeric(4),
  periodnum varchar(20),
  memo varchar(200),
  startnum numeric(10),
  endnum numeric(10),
  accountsetid numeric(18),
  caseid numeric(18)
);
create sequence t_ss_aging_scheme_seq start with 100;

create table t_fa_class (
  classid numeric(18) not null primary key,
  classcode varchar(40),
  classname varchar(100),
  remainrate numeric(8,4),
  coderule varchar(40),
  depremethodid numeric(18),
  accountsetid numeric(18)
);
create sequence t_fa_class_seq start with 100;

create table t_fa_changetype (
  changetypeid numeric(18) not null primary key,
  changetypecode varchar(40),
  changetypename varchar(100),
  isleaf numeric(2),
  typeflag numeric(6),
  accountsetid numeric(18)
);
create sequence t_fa_changetype_seq start with 100;

create table t_busi_billno_rule (
  ruleid numeric(18) not null primary key,
  accountsetid numeric(18),
  billtypes numeric(6),
  prefix varchar(20),
  dateformat varchar(20),
  numlen numeric(4),
  reset numeric(2)
);
create sequence t_busi_billno_rule_seq start with 100;

create table t_sys_exttype (
  typeid numeric(18) not null primary key,
  typename varchar(100),
  typecode varchar(40),
  initflag numeric(2),
  accountsetid numeric(18),
  extpage varchar(100),
  extcomp varchar(100),
  exttable varchar(100),
  extview varchar(100)
);
create sequence t_sys_exttype_seq start with 100;

create table t_sys_ext (
  extid numeric(18) not null primary key,
  extcode varchar(40),
  extname varchar(100),
  isleaf numeric(2),
  typeid numeric(18),
  accountsetid numeric(18)
);
create sequence t_sys_ext_seq start with 100;

create table t_sys_ext_settle (
  extid numeric(18) not null primary key,
  extcode varchar(40),
  extname varchar(100),
  isleaf numeric(2),
  typeid numeric(18),
  accountsetid numeric(18)
);

-- the extension types bound to a table, for the lookups of ext1id..ext6id
create table t_sys_ext_bind (
  accountsetid numeric(18),
  tablename varchar(100),
  type1 numeric(18),
  type2 numeric(18),
  type3 numeric(18),
  type4 numeric(18),
  type5 numeric(18),
  type6 numeric(18)
);

create table t_gl_voucher_temp (
  voucherid numeric(18) not null primary key,
  accountsetid numeric(18),
  credate timestamp,
  serialnum varchar(40),
  vouchertypeid numeric(18),
  attachments numeric(6)
);
create sequence t_gl_voucher_temp_seq start with 100;
create view t_gl_voucher_temp_v as select * from t_gl_voucher_temp;

create table t_gl_voucherentry_temp (
  entryid numeric(18) not null primary key,
  voucherid numeric(18),
  accountsetid numeric(18),
  accountid numeric(18),
  businessdate timestamp,
  fmid numeric(18),
  debitqty numeric(18,6),
  creditqty numeric(18,6),
  goodsid numeric(18),
  debit numeric(18,2),
  credit numeric(18,2),
  fmdebit numeric(18,2),
  fmcredit numeric(18,2),
  businessno varchar(100),
  settletypeid numeric(18),
  settleno varchar(100),
  deptid numeric(18),
  employeeid numeric(18),
  companyid numeric(18),
  projectid numeric(18),
  ext1id numeric(18),
  ext2id numeric(18),
  ext3id numeric(18),
  ext4id numeric(18),
  ext5id numeric(18),
  ext6id numeric(18)
);
create sequence t_gl_voucherentry_temp_seq start with 100;
create view t_gl_voucherentry_temp_v as select * from t_gl_voucherentry_temp;
create table t_busi_voutemplate_doc (
  seqid numeric(18) not null primary key,
  tempno varchar(40),
  tempname varchar(100),
  credate timestamp,
  vouchertypeid numeric(18),
  accountsetid numeric(18),
  typeid numeric(6),
  inputmanid numeric(18),
  sysflag numeric(2),
  defaultflag numeric(2),
  businocol varchar(40)
);
create sequence t_busi_voutemplate_doc_seq start with 100;
create view t_busi_voutemplate_doc_v as select * from t_busi_voutemplate_doc;

create table t_busi_voutemplate_dtl (
  seqdtlid numeric(18) not null primary key,
  seqid numeric(18),
  accountsetid numeric(18),
  dr numeric(2),
  costsource varchar(40),
  summsource varchar(40),
  companysource varchar(40),
  empsource varchar(40),
  goodssource varchar(40),
  deptsource varchar(40),
  projsource varchar(40),
  accountsource varchar(40)
);
create sequence t_busi_voutemplate_dtl_seq start with 100;

create table t_busi_preaccount (
  seqid numeric(18) not null primary key,
  accountsetid numeric(18),
  pretype numeric(4)
);
create sequence t_busi_preaccount_seq start with 100;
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

-- seqid defaults to the sequence's next value: the SQL Server branch inserts keys without it
create sequence sys_pk_seq start with 100;
create table sys_pk (
  seqid numeric(18) default next value for sys_pk_seq not null primary key,
  tablename varchar(100),
  pkname varchar(100),
  cols varchar(400)
);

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

-- Account-set parameters, period close flags, currencies and the chart of accounts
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

-- Master data imported by the generic Excel import and its post-processing classes
-- (tfnserver/baseimpexp/dynamicclass, SynCompanyService, UnitService, BillNoService)
create sequence t_gl_account_seq start with 100;

-- Departments, customers and suppliers all have a row in pub_company (companytype 0, 1, 2);
-- a customer's or supplier's row has its own id, so their keys come from pub_company_seq too.
create sequence pub_company_seq start with 100;

create table pub_customer (
  customid numeric(18) not null primary key,
  customcode varchar(40),
  customname varchar(200),
  controlmoney numeric(18,2),
  controldays numeric(6),
  settledays numeric(6),
  taxrate numeric(8,4),
  accountid1 numeric(18),
  accountid2 numeric(18),
  isleaf numeric(2),
  credate timestamp,
  inputmanid numeric(18),
  usestatus numeric(2),
  accountsetid numeric(18)
);

create table pub_supplyer (
  supplyid numeric(18) not null primary key,
  supplycode varchar(40),
  supplyname varchar(200),
  settledays numeric(6),
  taxrate numeric(8,4),
  accountid1 numeric(18),
  accountid2 numeric(18),
  isleaf numeric(2),
  credate timestamp,
  inputmanid numeric(18),
  usestatus numeric(2),
  accountsetid numeric(18)
);

create table pub_employee (
  employeeid numeric(18) not null primary key,
  employeecode varchar(40),
  employeename varchar(100),
  deptid numeric(18),
  usestatus numeric(2),
  accountsetid numeric(18)
);
create sequence pub_employee_seq start with 100;

create table pub_project (
  projectid numeric(18) not null primary key,
  projectcode varchar(40),
  projectname varchar(200),
  isleaf numeric(2),
  credate timestamp,
  inputmanid numeric(18),
  usestatus numeric(2),
  accountsetid numeric(18)
);
create sequence pub_project_seq start with 100;

create table t_busi_units (
  unitsid numeric(18) not null primary key,
  unitscode varchar(40),
  unitsname varchar(100),
  isleaf numeric(2),
  accountsetid numeric(18)
);
create sequence t_busi_units_seq start with 100;

create table t_busi_units_dtl (
  unitid numeric(18) not null primary key,
  unitsid numeric(18),
  unit varchar(40),
  isbasic numeric(2),
  converrate numeric(18,6),
  convermode numeric(2),
  accountsetid numeric(18)
);
create sequence t_busi_units_dtl_seq start with 100;

create table pub_goods_auxclass (
  auxclassid numeric(18) not null primary key,
  auxclassname varchar(100),
  accountsetid numeric(18)
);
create sequence pub_goods_auxclass_seq start with 100;

create table pub_goods_aux (
  auxid numeric(18) not null primary key,
  auxclassid numeric(18),
  auxcode varchar(40),
  auxname varchar(100),
  accountsetid numeric(18)
);
create sequence pub_goods_aux_seq start with 100;

create view pub_goods_aux_v as
  select a.auxid, a.auxclassid, c.auxclassname, a.auxcode, a.auxname, a.accountsetid
  from pub_goods_aux a join pub_goods_auxclass c on c.auxclassid = a.auxclassid;

create table pub_goods_dtl (
  goodsdtlid numeric(18) not null primary key,
  goodsid numeric(18),
  auxclassid numeric(18),
  accountsetid numeric(18)
);
create sequence pub_goods_dtl_seq start with 100;

create table pub_store (
  storeid numeric(18) not null primary key,
  storename varchar(100),
  storetype numeric(2),
  accountsetid numeric(18)
);
create sequence pub_store_seq start with 100;

create table t_busi_pos (
  posid numeric(18) not null primary key,
  posno varchar(40),
  storeid numeric(18),
  usestatus numeric(2),
  accountsetid numeric(18)
);
create sequence t_busi_pos_seq start with 100;

create table t_busi_factory (
  factoryid numeric(18) not null primary key,
  factorycode varchar(40),
  factoryname varchar(100),
  accountsetid numeric(18)
);
create sequence t_busi_factory_seq start with 100;

create table t_busi_lot (
  lotid numeric(18) not null primary key,
  lotno varchar(40),
  goodsid numeric(18),
  factoryname varchar(100),
  accountsetid numeric(18)
);
create sequence t_busi_lot_seq start with 100;

create table t_busi_bom (
  bomid numeric(18) not null primary key,
  billno varchar(40),
  productid numeric(18),
  productuseunitid numeric(18),
  productuseqty numeric(18,6),
  productqty numeric(18,6),
  productunitid numeric(18),
  productauxcode varchar(200),
  productauxname varchar(200),
  exchange numeric(18,8),
  accyear numeric(4),
  accmonth numeric(2),
  usestatus numeric(2),
  credate timestamp,
  inputmanid numeric(18),
  accountsetid numeric(18)
);
create sequence t_busi_bom_seq start with 100;

create table t_busi_bom_dtl (
  bomdtlid numeric(18) not null primary key,
  bomid numeric(18),
  materialid numeric(18),
  materialuseunitid numeric(18),
  materialuseqty numeric(18,6),
  materialqty numeric(18,6),
  materialunitid numeric(18),
  materialauxcode varchar(200),
  materialauxname varchar(200),
  accountsetid numeric(18)
);
create sequence t_busi_bom_dtl_seq start with 100;

-- The running number of each bill-number rule (per year or month when the rule's reset is 1 or 2,
-- else one counter under resetkey 0)
create table t_busi_billno_counter (
  ruleid numeric(18) not null,
  resetkey varchar(8) not null,
  curno numeric(18),
  primary key (ruleid, resetkey)
);

-- Opening documents, advance receipts and payments, opening stock and vouchers: the import
-- post-processing of dynamicclass (SaSellDynamic … VoucherDynamic), StioDbHelper, NpbusiCreateBatchHlp
-- and VoucherSaveProcess. Sequence names are spelled as the code spells them.
-- the departments, whose names the documents take, are the rows of pub_company with companytype 0
create view pub_dept_v as select * from pub_company where companytype = 0;

create table t_sa_sell (
  sellid numeric(18) not null primary key,
  accountsetid numeric(18),
  billno varchar(40),
  orgbillno varchar(40),
  billtypes numeric(2),
  busidate timestamp,
  customid numeric(18),
  customname varchar(100),
  salerid numeric(18),
  salername varchar(100),
  deptid numeric(18),
  deptname varchar(100),
  fmid numeric(18),
  exchange numeric(18,8),
  total numeric(18,2),
  curtotal numeric(18,2),
  initflag numeric(2),
  accyear numeric(4),
  accmonth numeric(2),
  usestatus numeric(2),
  credate timestamp,
  inputmanid numeric(18)
);
create sequence t_sa_sell_seq start with 100;

create table t_sa_sell_dtl (
  selldtlid numeric(18) not null primary key,
  sellid numeric(18),
  accountsetid numeric(18),
  goodsid numeric(18),
  goodsuseunitid numeric(18),
  goodsuseqty numeric(18,6),
  useprice numeric(18,6),
  taxrate numeric(10,6),
  taxmoney numeric(18,2),
  goodsqty numeric(18,6),
  goodsunitid numeric(18),
  money numeric(18,2),
  curmoney numeric(18,2),
  curtaxmoney numeric(18,2)
);
create sequence t_sa_sell_dtl_seq start with 100;

create table t_sa_invoice (
  invoiceid numeric(18) not null primary key,
  accountsetid numeric(18),
  billno varchar(40),
  orgbillno varchar(40),
  billtypes numeric(2),
  busidate timestamp,
  customid numeric(18),
  customname varchar(100),
  salerid numeric(18),
  salername varchar(100),
  deptid numeric(18),
  deptname varchar(100),
  fmid numeric(18),
  exchange numeric(18,8),
  total numeric(18,2),
  curtotal numeric(18,2),
  initflag numeric(2),
  accyear numeric(4),
  accmonth numeric(2),
  usestatus numeric(2),
  credate timestamp,
  inputmanid numeric(18)
);
create sequence t_sa_invoice_seq start with 100;

create table t_sa_invoice_dtl (
  invoicedtlid numeric(18) not null primary key,
  invoiceid numeric(18),
  accountsetid numeric(18),
  goodsid numeric(18),
  goodsuseunitid numeric(18),
  goodsuseqty numeric(18,6),
  useprice numeric(18,6),
  taxrate numeric(10,6),
  taxmoney numeric(18,2),
  goodsqty numeric(18,6),
  goodsunitid numeric(18),
  money numeric(18,2),
  curmoney numeric(18,2),
  curtaxmoney numeric(18,2)
);
create sequence t_sa_invoice_dtl_seq start with 100;

create table t_su_purchase (
  purchaseid numeric(18) not null primary key,
  accountsetid numeric(18),
  billno varchar(40),
  orgbillno varchar(40),
  billtypes numeric(2),
  busidate timestamp,
  supplyid numeric(18),
  supplyname varchar(100),
  buyerid numeric(18),
  buyername varchar(100),
  deptid numeric(18),
  deptname varchar(100),
  fmid numeric(18),
  exchange numeric(18,8),
  total numeric(18,2),
  curtotal numeric(18,2),
  initflag numeric(2),
  accyear numeric(4),
  accmonth numeric(2),
  usestatus numeric(2),
  credate timestamp,
  inputmanid numeric(18)
);
create sequence t_su_pruchase_seq start with 100;

create table t_su_purchase_dtl (
  purchasedtlid numeric(18) not null primary key,
  purchaseid numeric(18),
  accountsetid numeric(18),
  storeid numeric(18),
  goodsname varchar(100),
  goodsid numeric(18),
  goodsuseunitid numeric(18),
  goodsuseqty numeric(18,6),
  useprice numeric(18,6),
  taxrate numeric(10,6),
  taxmoney numeric(18,2),
  goodsqty numeric(18,6),
  goodsunitid numeric(18),
  money numeric(18,2),
  curmoney numeric(18,2),
  curtaxmoney numeric(18,2),
  costmoney numeric(18,2),
  costprice numeric(24,10)
);
create sequence t_su_pruchase_dtl_seq start with 100;

create table t_su_invoice (
  invoiceid numeric(18) not null primary key,
  accountsetid numeric(18),
  billno varchar(40),
  orgbillno varchar(40),
  billtypes numeric(2),
  busidate timestamp,
  supplyid numeric(18),
  supplyname varchar(100),
  buyerid numeric(18),
  buyername varchar(100),
  deptid numeric(18),
  deptname varchar(100),
  fmid numeric(18),
  exchange numeric(18,8),
  total numeric(18,2),
  curtotal numeric(18,2),
  initflag numeric(2),
  accyear numeric(4),
  accmonth numeric(2),
  usestatus numeric(2),
  credate timestamp,
  inputmanid numeric(18)
);
create sequence t_su_invoice_seq start with 100;

create table t_su_invoice_dtl (
  invoicedtlid numeric(18) not null primary key,
  invoiceid numeric(18),
  accountsetid numeric(18),
  goodsid numeric(18),
  goodsuseunitid numeric(18),
  goodsuseqty numeric(18,6),
  useprice numeric(18,6),
  taxrate numeric(10,6),
  taxmoney numeric(18,2),
  goodsqty numeric(18,6),
  goodsunitid numeric(18),
  money numeric(18,2),
  curmoney numeric(18,2),
  curtaxmoney numeric(18,2),
  costmoney numeric(18,2),
  costprice numeric(24,10)
);
create sequence t_su_invoice_dtl_seq start with 100;

create table t_acc_sarec (
  sarecid numeric(18) not null primary key,
  accountsetid numeric(18),
  billno varchar(40),
  billtypes numeric(2),
  busidate timestamp,
  customid numeric(18),
  customname varchar(100),
  salerid numeric(18),
  salername varchar(100),
  deptid numeric(18),
  deptname varchar(100),
  fmid numeric(18),
  exchange numeric(18,8),
  total numeric(18,2),
  curtotal numeric(18,2),
  voucherflag numeric(2),
  voucherno varchar(40),
  voucherid numeric(18),
  settleaccid numeric(18),
  settleaccname varchar(100),
  finishflag numeric(2),
  curdtlmoney numeric(18,2),
  initflag numeric(2),
  accyear numeric(4),
  accmonth numeric(2),
  usestatus numeric(2),
  credate timestamp,
  inputmanid numeric(18)
);
create sequence t_acc_sarec_seq start with 100;

create table t_acc_supay (
  supayid numeric(18) not null primary key,
  accountsetid numeric(18),
  billno varchar(40),
  billtypes numeric(2),
  busidate timestamp,
  supplyid numeric(18),
  supplyname varchar(100),
  buyerid numeric(18),
  buyername varchar(100),
  deptid numeric(18),
  deptname varchar(100),
  fmid numeric(18),
  exchange numeric(18,8),
  total numeric(18,2),
  curtotal numeric(18,2),
  voucherflag numeric(2),
  voucherno varchar(40),
  voucherid numeric(18),
  settleaccid numeric(18),
  finishflag numeric(2),
  curdtlmoney numeric(18,2),
  initflag numeric(2),
  accyear numeric(4),
  accmonth numeric(2),
  usestatus numeric(2),
  credate timestamp,
  inputmanid numeric(18)
);
create sequence t_acc_supay_seq start with 100;

create table t_st_io_init (
  initid numeric(18) not null primary key,
  accountsetid numeric(18),
  storeid numeric(18),
  posid numeric(18),
  goodsid numeric(18),
  goodsauxcode varchar(100),
  goodsauxname varchar(200),
  lotid numeric(18),
  goodsqty numeric(18,6),
  goodsunitid numeric(18),
  price numeric(18,6),
  isskflag numeric(2),
  remid numeric(18),
  accyear numeric(4),
  accmonth numeric(2),
  usestatus numeric(2),
  credate timestamp,
  inputmanid numeric(18)
);
create sequence t_st_io_init_seq start with 100;

create table t_sk_rem_init (
  remid numeric(18) not null primary key,
  accountsetid numeric(18),
  accyear numeric(4),
  accmonth numeric(2),
  goodsid numeric(18),
  storeid numeric(18),
  batchid numeric(18),
  goodsunitid numeric(18),
  goodsauxcode varchar(100),
  goodsauxname varchar(200),
  sourceid numeric(18),
  beginqty numeric(18,6),
  price numeric(18,6),
  beginmoney numeric(18,2)
);
create sequence t_sk_rem_init_seq start with 100;

-- stock in/out documents (inoutflag 1 in) made from a source (comefrom 0: T_ST_IO_INIT), their
-- lines, and the stock batches; usestatus 1 approved, keepflag 1 registered
create table t_st_io_doc (
  inoutid numeric(18) not null primary key,
  accountsetid numeric(18),
  billno varchar(40),
  inoutflag numeric(2),
  comefrom numeric(2),
  sourceid numeric(18),
  storeid numeric(18),
  busidate timestamp,
  accyear numeric(4),
  accmonth numeric(2),
  usestatus numeric(2),
  inputmanid numeric(18),
  keepflag numeric(2),
  keepdate timestamp,
  keepmanid numeric(18)
);
create sequence t_st_io_doc_seq start with 100;

create table t_st_io_dtl (
  inoutdtlid numeric(18) not null primary key,
  inoutid numeric(18),
  accountsetid numeric(18),
  goodsid numeric(18),
  goodsauxcode varchar(100),
  lotid numeric(18),
  posid numeric(18),
  goodsunitid numeric(18),
  goodsqty numeric(18,6),
  price numeric(18,6),
  money numeric(18,2)
);
create sequence t_st_io_dtl_seq start with 100;

create table t_busi_batch (
  batchid numeric(18) not null primary key,
  accountsetid numeric(18),
  goodsid numeric(18),
  storeid numeric(18),
  comefrom numeric(2),
  sourceid numeric(18),
  credate timestamp,
  inputmanid numeric(18)
);
create sequence t_busi_batch_seq start with 100;

-- vouchers (VoucherMasterDbmodel, VoucherEntryDbmodel); commodityid is the line number of an entry
create table t_gl_voucher (
  voucherid numeric(18) not null primary key,
  accountsetid numeric(18),
  accyear numeric(4),
  accmonth numeric(2),
  vouchertypeid numeric(18),
  voucherno varchar(20),
  serialnum varchar(40),
  credate timestamp,
  attachments numeric(6),
  preparerid numeric(18)
);
create sequence t_gl_voucher_seq start with 100;

create table t_gl_voucherentry (
  entryid numeric(18) not null primary key,
  voucherid numeric(18),
  accountsetid numeric(18),
  commodityid numeric(6),
  accountid numeric(18),
  businessdate timestamp,
  fmid numeric(18),
  fmmoney numeric(18,2),
  debit numeric(18,2),
  credit numeric(18,2),
  fmdebit numeric(18,2),
  fmcredit numeric(18,2),
  debitqty numeric(18,6),
  creditqty numeric(18,6),
  debituseqty numeric(18,6),
  credituseqty numeric(18,6),
  unitid numeric(18),
  useunitid numeric(18),
  unitqty numeric(18,6),
  useunitqty numeric(18,6),
  unitprice numeric(18,6),
  businessno varchar(100),
  settletypeid numeric(18),
  settleno varchar(100),
  deptid numeric(18),
  deptname varchar(100),
  employeeid numeric(18),
  employeename varchar(100),
  companyid numeric(18),
  companyname varchar(100),
  goodsid numeric(18),
  goodsname varchar(100),
  projectid numeric(18),
  projectname varchar(100),
  ext1id numeric(18),
  extname1 varchar(100),
  ext2id numeric(18),
  extname2 varchar(100),
  ext3id numeric(18),
  extname3 varchar(100),
  ext4id numeric(18),
  extname4 varchar(100),
  ext5id numeric(18),
  extname5 varchar(100),
  ext6id numeric(18),
  extname6 varchar(100)
);
create sequence t_gl_voucherentry_seq start with 100;

-- Seed: the administrator of account-set group 1, operator code admin, empty password
insert into t_sys_operator (operatorid, operatorcode, operatorname, password, usestatus, accgrpid, isaccgrpadmin)
  values (1, 'admin', 'admin', null, 1, 1, 1);
