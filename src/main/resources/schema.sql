-- Cloud mode database (MariaDB). Load with: mariadb DBNAME < src/main/resources/schema.sql

create table users (
  id bigint primary key auto_increment,
  first_name varchar(100),
  last_name varchar(100),
  email varchar(255),
  access_key varchar(100) unique,
  enabled tinyint not null default 1,
  disabled_reason varchar(255),
  sub_account tinyint not null default 0,
  primary_id bigint not null default -1,
  tenant_id bigint,
  capture_enabled tinyint not null default 0,
  external_image_urls_allowed tinyint not null default 0,
  resource_whitelist text,
  max_concurrent_renders int
);

create table audit (
  id bigint primary key auto_increment,
  user_id bigint not null,
  time bigint not null,
  short_msg text,
  long_msg text,
  is_error tinyint not null default 0,
  unique_id varchar(255),
  request_id varchar(255),
  area varchar(50),
  detail text
);

create table payment_plans (
  id bigint primary key auto_increment,
  code varchar(50),
  name varchar(100),
  description text,
  start_date bigint,
  end_date bigint,
  expires_after_months int,
  charge_amt float,
  document_soft_limit bigint,
  document_hard_limit bigint,
  page_soft_limit bigint,
  page_hard_limit bigint,
  email_soft_limit bigint,
  email_hard_limit bigint,
  email_dest_type varchar(10),
  access_key_hidden int,
  user_selectable int,
  vendor_product_id bigint,
  branding_name varchar(255),
  branding_contact_details varchar(255),
  branding_description_internal varchar(255),
  activation_url_delim_disabled int,
  activation_email_subject varchar(255),
  activation_email_body text,
  lanrarix_storage_quota_gb float,
  store_to_external_s3_enabled int,
  max_templates int
);

-- a user's plan; each flag holds the time PlanLimitUpdater stamped it, 0 until then
create table user_payment_plans (
  user_id bigint primary key,
  payment_plan_id bigint not null,
  end_date bigint,
  end_date_warned bigint not null default 0,
  document_hard_limit_reached bigint not null default 0,
  document_soft_limit_reached bigint not null default 0,
  document_soft_limit_warned bigint not null default 0,
  page_hard_limit_reached bigint not null default 0,
  page_soft_limit_reached bigint not null default 0,
  page_soft_limit_warned bigint not null default 0,
  email_hard_limit_reached bigint not null default 0,
  email_soft_limit_reached bigint not null default 0,
  email_soft_limit_warned bigint not null default 0
);

create table user_stats (
  user_id bigint not null,
  stat varchar(255) not null,
  year int not null,
  month int not null,
  value bigint not null default 0,
  primary key (user_id, stat, year, month)
);

-- templates refused after a render of them timed out, by MD5 of the original
create table template_blocks (
  id bigint primary key auto_increment,
  user_id bigint not null,
  path varchar(1024),
  md5 varchar(32) not null,
  host varchar(255),
  time bigint not null
);
