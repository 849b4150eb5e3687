-- Main database schema (PostgreSQL)

create table domains (
    iddomain varchar(50) primary key,
    description varchar(255),
    "domain" varchar(255),
    authuri varchar(512) not null default 'webtop',
    "order" integer not null default 1,
    enabled varchar(5) not null default 'T',
    adminldap varchar(255),
    passwordldap varchar(512),
    case_sensitive_auth boolean not null default false,
    users_management boolean not null default false,
    user_auto_creation boolean not null default false,
    wt_adv_security boolean not null default false
);

create table users (
    iddomain varchar(50) not null,
    login varchar(100) not null,
    username varchar(255),
    password varchar(255),
    passwordtype varchar(20),
    email varchar(255),
    country varchar(10),
    language varchar(10),
    security_level integer,
    created date,
    sessionid varchar(100),
    address varchar(255),
    zipcode varchar(20),
    city varchar(100),
    state varchar(20),
    user_type varchar(5),
    color varchar(50),
    theme varchar(50),
    isadmin varchar(1) default 'N',
    syncenabled varchar(1) default 'N',
    syncpassword varchar(255),
    folderprefix varchar(100),
    fontface varchar(100),
    fontsize varchar(10),
    maildrafts varchar(100),
    mailhost varchar(255),
    mailport varchar(10),
    mailprotocol varchar(20),
    mailreceipt varchar(10),
    mailsent varchar(100),
    mailspam varchar(100),
    mailtrash varchar(100),
    maxmsglist integer,
    replywithoriginal varchar(10),
    scanall varchar(10),
    scancycles varchar(10),
    scansecs varchar(10),
    startday varchar(10),
    viewflag varchar(10),
    webscheduleview varchar(10),
    primary key (iddomain, login)
);

create table workgroups (
    iddomain varchar(50) not null,
    groupname varchar(100) not null,
    login varchar(100) not null,
    description varchar(255),
    contacts varchar(1) default 'F',
    calendar varchar(1) default 'F',
    tasks varchar(1) default 'F',
    mail varchar(1) default 'F',
    resource varchar(255),
    parameters varchar(1024),
    primary key (iddomain, groupname, login)
);

create table profiles (
    security_level integer not null,
    service varchar(100) not null,
    orderid integer,
    primary key (security_level, service)
);

create table serviceclasses (
    name varchar(100) primary key,
    classname varchar(255) not null,
    "order" integer,
    oldname varchar(100)
);

create table settings (
    idsetting varchar(255) primary key,
    value text,
    hidden boolean not null default false
);

create table domainsettings (
    iddomain varchar(50) not null,
    idsetting varchar(255) not null,
    value text,
    primary key (iddomain, idsetting)
);

create table user_settings (
    iddomain varchar(50) not null,
    login varchar(100) not null,
    idsetting varchar(255) not null,
    value text,
    primary key (iddomain, login, idsetting)
);

create table autosave (
    iddomain varchar(50) not null,
    login varchar(100) not null,
    service varchar(100) not null,
    context varchar(255) not null,
    key varchar(255) not null,
    value text,
    primary key (iddomain, login, service, context, key)
);

create table mailfilters (
    iddomain varchar(50) not null,
    login varchar(100) not null,
    idfilter integer not null,
    status varchar(1),
    continue varchar(1),
    keepcopy varchar(1),
    condition varchar(10),
    fromvalue varchar(255),
    tovalue varchar(255),
    subjectvalue varchar(255),
    action varchar(20),
    actionvalue varchar(255),
    primary key (iddomain, login, idfilter)
);

create table groups_users (
    uid integer primary key,
    iddomain varchar(50) not null,
    grouplogin varchar(100) not null,
    userlogin varchar(100) not null,
    unique (iddomain, grouplogin, userlogin)
);
create sequence groups_users_uid_seq;

create sequence webtop_id_seq;

create table upgrade_statements (
    id serial primary key,
    tag varchar(50) not null,
    sequence_no integer not null,
    statement_type varchar(20) not null,
    statement text,
    status varchar(20),
    run_timestamp timestamp,
    run_message text
);

-- Mail-server configuration tables (main database unless main.config.datasource.url names another)
create table virtual_domains (
    id integer primary key,
    context varchar(255) not null,
    primary_name varchar(255) not null,
    virtual_name varchar(255) not null,
    unique (context, virtual_name)
);
create sequence virtual_domains_id_seq;

create table virtual_aliases (
    id integer primary key,
    context varchar(255) not null,
    name varchar(255) not null,
    address varchar(255) not null
);
create sequence virtual_aliases_id_seq;

create table pecbridge_relays (
    id integer primary key,
    context varchar(255) not null,
    matcher varchar(255) not null,
    host varchar(255),
    port integer,
    protocol varchar(20),
    username varchar(255),
    password varchar(255),
    debug boolean not null default false,
    webtop_profile_id varchar(255),
    unique (context, matcher)
);
create sequence pecbridge_relays_id_seq;

create table pecbridge_fetchers (
    id integer primary key,
    context varchar(255) not null,
    forward_address varchar(255) not null,
    delete_on_forward boolean not null default false,
    host varchar(255),
    port integer,
    protocol varchar(20),
    username varchar(255),
    password varchar(255),
    webtop_profile_id varchar(255),
    unique (context, forward_address)
);
create sequence pecbridge_fetchers_id_seq;

create table fetchmail_polls (
    id integer primary key,
    context varchar(255) not null,
    host varchar(255),
    port integer,
    protocol varchar(20),
    ssl boolean not null default false,
    remote_user varchar(255),
    remote_password varchar(255),
    local_user varchar(255)
);
create sequence fetchmail_polls_id_seq;

-- Synchronization tables (the database that the domain's sync settings name; this one by default)
create table fnbl_user (
    username varchar(255) primary key,
    password varchar(255),
    email varchar(255),
    first_name varchar(255),
    last_name varchar(255)
);

create table fnbl_user_role (
    username varchar(255) not null,
    role varchar(50) not null,
    primary key (username, role)
);
