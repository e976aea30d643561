-- Schema of the database stand-in (H2 in Oracle mode, see README): one table per table the code reads or
-- writes, with the columns its SQL, DAO annotations and field names use. Plain types; primary keys where
-- the data layer needs them (CommonDB ids, DBObject updates). Rerunning this script starts afresh.
DROP ALL OBJECTS;

CREATE TABLE al_cdb_configurationparameters (
	configkey VARCHAR(255),
	configvalue VARCHAR(255),
	machinename VARCHAR(255),
	productcode VARCHAR(255)
);

CREATE TABLE al_cdb_files (
	content VARCHAR(4000),
	file_id INTEGER,
	file_name VARCHAR(255),
	file_size INTEGER
);

CREATE TABLE al_user_ticket (
	application_name VARCHAR(255),
	expiration_time BIGINT,
	ticket_id VARBINARY(16),
	user_id VARCHAR(255)
);

CREATE TABLE ca_application_registration (
	product_code VARCHAR(255),
	product_name VARCHAR(255),
	description VARCHAR(4000),
	major_version INTEGER,
	minor_version INTEGER,
	product_specific_data VARCHAR(4000),
	install_count INTEGER,
	host VARCHAR(255)
);

CREATE TABLE ca_cc_sdm_incident_config (
	status INTEGER
);

CREATE TABLE ca_contact (
	account_id INTEGER,
	accountid VARCHAR(255),
	address1 VARCHAR(255),
	address2 VARCHAR(255),
	address_1 VARCHAR(255),
	address_2 VARCHAR(255),
	alias VARCHAR(255),
	alt_phone_number VARCHAR(255),
	city VARCHAR(255),
	comments VARCHAR(4000),
	common_name VARCHAR(255),
	contact_type INTEGER,
	contact_uuid VARBINARY(16),
	country VARCHAR(255),
	county VARCHAR(255),
	creation_date INTEGER,
	creation_user VARCHAR(255),
	data1 VARCHAR(255),
	data2 VARCHAR(255),
	data3 VARCHAR(255),
	data4 VARCHAR(255),
	data5 VARCHAR(255),
	data6 VARCHAR(255),
	data7 VARCHAR(255),
	default_domain VARCHAR(255),
	default_role VARCHAR(255),
	delegate VARCHAR(255),
	delete_time INTEGER,
	department VARCHAR(255),
	domain VARCHAR(255),
	domainlevel VARCHAR(255),
	domainlevels VARCHAR(255),
	domainnames VARCHAR(255),
	domainrole VARCHAR(255),
	domainroles VARCHAR(255),
	email VARCHAR(255),
	email_address VARCHAR(255),
	enddate VARCHAR(255),
	fax VARCHAR(255),
	fax_number VARCHAR(255),
	first_name VARCHAR(255),
	given_name VARCHAR(255),
	inactive INTEGER,
	job_title VARCHAR(255),
	last_name VARCHAR(255),
	last_update_date INTEGER,
	last_update_user VARCHAR(255),
	location_comment VARCHAR(255),
	location_fax VARCHAR(255),
	location_name VARCHAR(255),
	location_phone VARCHAR(255),
	location_uuid VARBINARY(16),
	manager VARCHAR(255),
	middle_name VARCHAR(255),
	mobile VARCHAR(255),
	mobile_phone_number VARCHAR(255),
	pager VARCHAR(255),
	pager_number VARCHAR(255),
	pri_phone_number VARCHAR(255),
	primary_phone VARCHAR(255),
	query VARCHAR(4000),
	req_by_account_id INTEGER,
	req_for_account_id INTEGER,
	request_account VARCHAR(255),
	request_account_id INTEGER,
	role VARCHAR(255),
	role_id VARCHAR(255),
	secondary_phone VARCHAR(255),
	serreqdelegates VARCHAR(255),
	startdate VARCHAR(255),
	state VARCHAR(255),
	status INTEGER,
	supervisor_contact_uuid VARBINARY(16),
	telephone VARCHAR(255),
	time_zone_code VARCHAR(255),
	title VARCHAR(255),
	type INTEGER,
	user_id VARCHAR(255),
	userid VARCHAR(255),
	uuid VARBINARY(16),
	zipcode VARCHAR(255)
);

CREATE TABLE ca_country (
	id INTEGER NOT NULL,
	name VARCHAR(255),
	PRIMARY KEY (id)
);

CREATE TABLE ca_currency_type (
	currency_type_code VARCHAR(255),
	name VARCHAR(255),
	symbol VARCHAR(255)
);

CREATE TABLE ca_job_title (
	id INTEGER NOT NULL,
	name VARCHAR(255),
	PRIMARY KEY (id)
);

CREATE TABLE ca_location (
	address_1 VARCHAR(255),
	address_2 VARCHAR(255),
	address_3 VARCHAR(255),
	address_4 VARCHAR(255),
	address_5 VARCHAR(255),
	address_6 VARCHAR(255),
	city VARCHAR(255),
	comments VARCHAR(4000),
	country VARCHAR(255),
	county VARCHAR(255),
	fax_number VARCHAR(255),
	inactive INTEGER,
	location_name VARCHAR(255),
	location_uuid VARBINARY(16),
	mail_address_1 VARCHAR(255),
	mail_address_2 VARCHAR(255),
	mail_address_3 VARCHAR(255),
	mail_address_4 VARCHAR(255),
	mail_address_5 VARCHAR(255),
	mail_address_6 VARCHAR(255),
	pri_phone_number VARCHAR(255),
	state VARCHAR(255),
	zip VARCHAR(255)
);

CREATE TABLE ca_owned_resource (
	own_resource_uuid VARBINARY(16),
	resource_class VARCHAR(255),
	resource_family VARCHAR(255),
	resource_name VARCHAR(255)
);

CREATE TABLE ca_resource_class (
	id INTEGER NOT NULL,
	name VARCHAR(255),
	PRIMARY KEY (id)
);

CREATE TABLE ca_resource_family (
	id INTEGER NOT NULL,
	name VARCHAR(255),
	PRIMARY KEY (id)
);

CREATE TABLE ca_sdm_cancelstatus (
	status INTEGER
);

CREATE TABLE ca_sdm_closestatus (
	status INTEGER
);

CREATE TABLE ca_state_province (
	address VARCHAR(255),
	city VARCHAR(255),
	db_location VARCHAR(255),
	description VARCHAR(4000),
	id INTEGER NOT NULL,
	location_uuid VARBINARY(16),
	state VARCHAR(255),
	symbol VARCHAR(255),
	tenant VARCHAR(255),
	zip VARCHAR(255),
	PRIMARY KEY (id)
);

CREATE TABLE ca_tenant_name (
	itam_role_id VARCHAR(255),
	logical_role_name VARCHAR(255),
	logical_tenant_id VARCHAR(255),
	name VARCHAR(255),
	name_id INTEGER,
	role_id VARCHAR(255),
	sdm_role_id VARCHAR(255),
	slcm_role_id VARCHAR(255)
);

CREATE TABLE ca_time_zone (
	name VARCHAR(255),
	time_zone_code VARCHAR(255),
	time_zone_description VARCHAR(255)
);

CREATE TABLE ca_tou (
	id INTEGER NOT NULL,
	inactive INTEGER,
	terms_of_usage_text VARCHAR(4000),
	PRIMARY KEY (id)
);

-- Marker table of the management database; the database health probe selects from it.
CREATE TABLE mdb (
	mdb_version VARCHAR(255)
);

CREATE TABLE usm_account (
	account VARCHAR(255),
	account_id INTEGER NOT NULL,
	account_no VARCHAR(255),
	adjustment_name VARCHAR(255),
	closed_date TIMESTAMP,
	contact_uuid VARBINARY(16),
	data1 VARCHAR(255),
	data2 VARCHAR(255),
	data3 VARCHAR(255),
	data4 VARCHAR(255),
	data5 VARCHAR(255),
	data6 VARCHAR(255),
	data7 VARCHAR(255),
	domain VARCHAR(255),
	email VARCHAR(255),
	format VARCHAR(255),
	label VARCHAR(255),
	location_uuid VARBINARY(16),
	name VARCHAR(255),
	num_records INTEGER,
	opened_date TIMESTAMP,
	single_user_mode INTEGER,
	status INTEGER,
	tenant_id VARCHAR(255),
	time_zone_code VARCHAR(255),
	website VARCHAR(255),
	PRIMARY KEY (account_id)
);

CREATE TABLE usm_account_app_user (
	account_id INTEGER,
	app_user_id VARCHAR(255)
);

CREATE TABLE usm_account_domain (
	account_no VARCHAR(255),
	domain_type VARCHAR(255),
	path VARCHAR(255)
);

CREATE TABLE usm_acl (
	acl_id VARCHAR(255) NOT NULL,
	create_permit VARCHAR(255),
	delete_permit VARCHAR(255),
	description VARCHAR(4000),
	domain VARCHAR(255),
	execute_permit VARCHAR(255),
	is_system INTEGER,
	list_permit VARCHAR(255),
	mod_permit VARCHAR(255),
	modify_permit VARCHAR(255),
	object_id VARCHAR(255),
	object_type VARCHAR(255),
	read_permit VARCHAR(255),
	roles VARCHAR(255),
	PRIMARY KEY (acl_id)
);

CREATE TABLE usm_adjustment (
	account VARCHAR(255),
	account_label VARCHAR(255),
	account_no VARCHAR(255),
	active_date TIMESTAMP,
	adjustment_id INTEGER NOT NULL,
	adjustment_name VARCHAR(255),
	adjustment_type INTEGER,
	charge_type INTEGER,
	description VARCHAR(4000),
	domain VARCHAR(255),
	end_date TIMESTAMP,
	enum_1 INTEGER,
	enum_2 INTEGER,
	enum_3 INTEGER,
	enum_4 INTEGER,
	enum_5 INTEGER,
	enum_6 INTEGER,
	format VARCHAR(255),
	global_adjustment INTEGER,
	inactive_date TIMESTAMP,
	num_records INTEGER,
	parent_domain VARCHAR(255),
	start_date TIMESTAMP,
	status INTEGER,
	text_1 VARCHAR(255),
	text_2 VARCHAR(255),
	text_3 VARCHAR(255),
	value DECIMAL(20,6),
	value_type INTEGER,
	PRIMARY KEY (adjustment_id)
);

CREATE TABLE usm_appuser (
	appuser_id VARCHAR(255) NOT NULL,
	runtime_application_id INTEGER,
	PRIMARY KEY (appuser_id)
);

CREATE TABLE usm_asset (
	a2 VARCHAR(255),
	asset_id VARCHAR(255) NOT NULL,
	asset_parent_id VARCHAR(255),
	attachment_url VARCHAR(255),
	created_date TIMESTAMP,
	description VARCHAR(4000),
	domain VARCHAR(255),
	file_name VARCHAR(255),
	file_size INTEGER,
	filename VARCHAR(255),
	icon_used VARCHAR(255),
	ignore_notification VARCHAR(255),
	index VARCHAR(255),
	inputstream VARCHAR(255),
	is_folder INTEGER,
	is_system INTEGER,
	keywords VARCHAR(255),
	lock_token VARCHAR(255),
	locked INTEGER,
	lockout_time TIMESTAMP,
	mime_type VARCHAR(255),
	modified_date TIMESTAMP,
	note_id INTEGER,
	note_text VARCHAR(255),
	noteid VARCHAR(255),
	object_id VARCHAR(255),
	object_type VARCHAR(255),
	oid VARCHAR(255),
	owner VARCHAR(255),
	parent_tenant_id VARCHAR(255),
	path VARCHAR(255),
	postconfirm VARCHAR(255),
	ref_1 VARCHAR(255),
	request_name VARCHAR(255),
	request_url VARCHAR(255),
	sdticketid VARCHAR(255),
	subid VARCHAR(255),
	subscription_id INTEGER,
	tenant_id VARCHAR(255),
	uploadedfiles VARCHAR(255),
	url VARCHAR(255),
	user_id VARCHAR(255),
	PRIMARY KEY (asset_id)
);

CREATE TABLE usm_assets (
	filename VARCHAR(255),
	index VARCHAR(255),
	inputstream VARCHAR(255),
	noteid VARCHAR(255),
	oid VARCHAR(255),
	postconfirm VARCHAR(255),
	subid VARCHAR(255),
	uploadedfiles VARCHAR(255)
);

CREATE TABLE usm_billing_account (
	account_label VARCHAR(255),
	account_no VARCHAR(255) NOT NULL,
	account_type INTEGER,
	aggregate INTEGER,
	aggregation_type INTEGER,
	application VARCHAR(255),
	automatic_invoicing INTEGER,
	bill_date TIMESTAMP,
	billing_cycle VARCHAR(255),
	billing_cycle_date TIMESTAMP,
	billing_cycle_interval INTEGER,
	billing_type INTEGER,
	closed_date TIMESTAMP,
	comments VARCHAR(4000),
	cp_id INTEGER,
	credit_amount DECIMAL(20,6),
	currency VARCHAR(255),
	currency_symbol VARCHAR(255),
	currency_type_code VARCHAR(255),
	days_due_default INTEGER,
	debit_amount DECIMAL(20,6),
	domain VARCHAR(255),
	end_date TIMESTAMP,
	enum_1 INTEGER,
	fp_id INTEGER,
	grace_days INTEGER,
	id INTEGER,
	invoice_method VARCHAR(255),
	invoice_sent_date TIMESTAMP,
	last_invoice_date TIMESTAMP,
	last_payment_id INTEGER,
	last_statement_id INTEGER,
	last_transaction_id INTEGER,
	name VARCHAR(255),
	notification_days INTEGER,
	notification_method VARCHAR(255),
	notify_stmt_id VARCHAR(255),
	notify_stmt_method VARCHAR(255),
	notify_stmt_sent INTEGER,
	notify_stmt_to INTEGER,
	numeric_1 DECIMAL(20,6),
	opened_date TIMESTAMP,
	parent_domain VARCHAR(255),
	parent_id VARCHAR(255),
	payment_applied_method INTEGER,
	payment_method VARCHAR(255),
	ps_id INTEGER,
	purchase_order_no VARCHAR(255),
	revenue_sharing_account INTEGER,
	rollback_accounts VARCHAR(255),
	schema_id INTEGER,
	sm_total_quantity DECIMAL(20,6),
	start_date TIMESTAMP,
	status INTEGER,
	status_reason VARCHAR(255),
	sub_billing_info VARCHAR(255),
	sub_billing_info_id VARCHAR(255),
	summarize_statements INTEGER,
	taxable INTEGER,
	text_1 VARCHAR(255),
	text_2 VARCHAR(255),
	type INTEGER,
	PRIMARY KEY (account_no)
);

CREATE TABLE usm_billing_group (
	authenticate VARCHAR(255),
	automatic_invoicing INTEGER,
	bill_date TIMESTAMP,
	billing_cycle VARCHAR(255),
	billing_cycle_date TIMESTAMP,
	billing_cycle_interval INTEGER,
	billingcycles VARCHAR(255),
	billingprofile VARCHAR(255),
	catalog VARCHAR(255),
	comments VARCHAR(4000),
	days_due_default INTEGER,
	domain VARCHAR(255),
	domainid VARCHAR(255),
	domainname VARCHAR(255),
	domaintype VARCHAR(255),
	dst_id INTEGER,
	extensions VARCHAR(255),
	folder VARCHAR(255),
	general VARCHAR(255),
	group_id INTEGER NOT NULL,
	invoicemethods VARCHAR(255),
	last_invoice_date TIMESTAMP,
	name VARCHAR(255),
	paymentmethods VARCHAR(255),
	query_string VARCHAR(4000),
	refresh VARCHAR(255),
	report_data_id VARCHAR(255),
	request VARCHAR(255),
	result VARCHAR(255),
	result_code VARCHAR(255),
	result_details VARCHAR(255),
	statementengine VARCHAR(255),
	subscription VARCHAR(255),
	system VARCHAR(255),
	time_zone_code VARCHAR(255),
	type INTEGER,
	PRIMARY KEY (group_id)
);

CREATE TABLE usm_branding_template (
	branding_template_id VARCHAR(255) NOT NULL,
	branding_template_parent_id VARCHAR(255),
	description VARCHAR(4000),
	is_default INTEGER NOT NULL,
	is_shared INTEGER,
	tenant_id VARCHAR(255) NOT NULL,
	PRIMARY KEY (branding_template_id,is_default,tenant_id)
);

CREATE TABLE usm_branding_variable (
	branding_template_id VARCHAR(255) NOT NULL,
	common VARCHAR(255),
	tenant_id VARCHAR(255),
	type VARCHAR(255),
	value VARCHAR(4000),
	variable_id VARCHAR(255) NOT NULL,
	PRIMARY KEY (variable_id,branding_template_id)
);

CREATE TABLE usm_cat_application (
	application_id INTEGER NOT NULL,
	description VARCHAR(4000),
	major_version INTEGER,
	minor_version INTEGER,
	name VARCHAR(255),
	schemalist VARCHAR(255),
	PRIMARY KEY (application_id)
);

CREATE TABLE usm_cat_event_type (
	event_id INTEGER NOT NULL,
	label VARCHAR(255),
	name VARCHAR(255),
	passed_event_id INTEGER,
	passed_metric_id INTEGER,
	PRIMARY KEY (event_id)
);

CREATE TABLE usm_cat_link_app_metric (
	application_id INTEGER,
	metric_id INTEGER
);

CREATE TABLE usm_cat_link_event_metric (
	event_id INTEGER,
	metric_id INTEGER
);

CREATE TABLE usm_cat_metric (
	charege_type VARCHAR(255),
	charge_type VARCHAR(255),
	comments VARCHAR(4000),
	metric_id INTEGER NOT NULL,
	metric_type VARCHAR(255),
	metric_version INTEGER,
	name VARCHAR(255),
	unittype_id INTEGER,
	user_dependant VARCHAR(255),
	user_dependent VARCHAR(255),
	PRIMARY KEY (metric_id)
);

CREATE TABLE usm_cat_unittype (
	class VARCHAR(255),
	description VARCHAR(4000),
	metric_result VARCHAR(255),
	name VARCHAR(255),
	plugin_id INTEGER,
	unittype_id INTEGER NOT NULL,
	uuid VARBINARY(16),
	value VARCHAR(4000),
	PRIMARY KEY (unittype_id)
);

CREATE TABLE usm_collection (
	account VARCHAR(255),
	account_no VARCHAR(255),
	bulk_id INTEGER,
	event_id INTEGER,
	field_name VARCHAR(255),
	name VARCHAR(255),
	offering_id INTEGER,
	service_code VARCHAR(255),
	table_name VARCHAR(255),
	time VARCHAR(255),
	time_stamp TIMESTAMP,
	value VARCHAR(4000)
);

CREATE TABLE usm_configuration (
	aclinfo VARCHAR(255),
	component_id INTEGER,
	data_type INTEGER,
	domain VARCHAR(255) NOT NULL,
	group_name VARCHAR(255) NOT NULL,
	is_visible INTEGER,
	name VARCHAR(255) NOT NULL,
	product_code VARCHAR(255),
	value VARCHAR(4000),
	PRIMARY KEY (domain,group_name,name)
);

CREATE TABLE usm_contact (
	account_id INTEGER,
	comments VARCHAR(4000),
	contact_id INTEGER NOT NULL,
	department VARCHAR(255),
	email VARCHAR(255),
	fax VARCHAR(255),
	name VARCHAR(255),
	telephone VARCHAR(255),
	tenant_id VARCHAR(255),
	title VARCHAR(255),
	PRIMARY KEY (contact_id)
);

CREATE TABLE usm_contact_domain (
	authorization_level INTEGER,
	default_domain VARCHAR(255),
	domain VARCHAR(255) NOT NULL,
	user_id VARCHAR(255) NOT NULL,
	PRIMARY KEY (user_id,domain)
);

CREATE TABLE usm_contact_domain_role (
	default_domain VARCHAR(255),
	domain VARCHAR(255) NOT NULL,
	role_id VARCHAR(255) NOT NULL,
	user_id VARCHAR(255) NOT NULL,
	PRIMARY KEY (user_id,domain,role_id)
);

CREATE TABLE usm_contact_extension (
	data1 VARCHAR(255),
	data2 VARCHAR(255),
	data3 VARCHAR(255),
	data4 VARCHAR(255),
	data5 VARCHAR(255),
	data6 VARCHAR(255),
	data7 VARCHAR(255),
	time_zone_code VARCHAR(255),
	user_id VARCHAR(255) NOT NULL,
	usm_contact_uuid VARBINARY(16),
	PRIMARY KEY (user_id)
);

CREATE TABLE usm_content_pack (
	author VARCHAR(255),
	description VARCHAR(4000),
	id VARCHAR(255) NOT NULL,
	name VARCHAR(255),
	prompt VARCHAR(255),
	status INTEGER,
	tenant_id VARCHAR(255) NOT NULL,
	version VARCHAR(255),
	PRIMARY KEY (id,tenant_id)
);

CREATE TABLE usm_content_pack_tracking (
	content_pack_id VARCHAR(255) NOT NULL,
	tracking_id VARBINARY(16) NOT NULL,
	tenant_id VARCHAR(255) NOT NULL,
	PRIMARY KEY (content_pack_id,tenant_id,tracking_id)
);

CREATE TABLE usm_contract (
	account_id INTEGER,
	contract_id INTEGER NOT NULL,
	contract_party VARCHAR(255),
	description VARCHAR(4000),
	expiredate TIMESTAMP,
	start_date TIMESTAMP,
	status INTEGER,
	tenant_id VARCHAR(255),
	PRIMARY KEY (contract_id)
);

CREATE TABLE usm_contract_action (
	contract_id INTEGER
);

CREATE TABLE usm_cost_element (
	id INTEGER NOT NULL,
	PRIMARY KEY (id)
);

CREATE TABLE usm_cost_pool (
	ce_id INTEGER,
	cp_id INTEGER NOT NULL,
	domain VARCHAR(255),
	format VARCHAR(255),
	item_id INTEGER,
	name VARCHAR(255),
	num_records INTEGER,
	type INTEGER,
	PRIMARY KEY (cp_id)
);

CREATE TABLE usm_cp_inclusion (
	ce_id INTEGER,
	cp_id INTEGER,
	domain VARCHAR(255),
	format VARCHAR(255),
	item_id INTEGER,
	name VARCHAR(255),
	num_records INTEGER
);

CREATE TABLE usm_dash (
	access_depth INTEGER,
	accessible_roles VARCHAR(255),
	allowlogindashboards VARCHAR(255),
	auto_arrange INTEGER,
	code VARCHAR(255),
	content VARCHAR(4000),
	created_date TIMESTAMP,
	dash_id VARCHAR(255) NOT NULL,
	expire_date TIMESTAMP,
	file_name VARCHAR(255),
	full_size INTEGER,
	height INTEGER,
	is_default INTEGER,
	is_shared INTEGER,
	label VARCHAR(255),
	locked INTEGER,
	modified_date TIMESTAMP,
	offering_name VARCHAR(255),
	password VARCHAR(255),
	rate_item_id INTEGER,
	rate_item_name VARCHAR(255),
	result VARCHAR(255),
	resultmsg VARCHAR(255),
	role_id VARCHAR(255),
	separate_window INTEGER,
	show_event_console VARCHAR(255),
	show_resource_tree VARCHAR(255),
	snapable INTEGER,
	status INTEGER,
	template VARCHAR(255),
	tenant_id VARCHAR(255),
	timeout INTEGER,
	user_id VARCHAR(255),
	username VARCHAR(255),
	width INTEGER,
	xsl_presentation VARCHAR(255),
	PRIMARY KEY (dash_id)
);

CREATE TABLE usm_db (
	autocommit INTEGER,
	db_class VARCHAR(255),
	db_id VARCHAR(255) NOT NULL,
	db_name VARCHAR(255),
	db_url VARCHAR(255),
	host_name VARCHAR(255),
	login_id VARCHAR(255),
	name VARCHAR(255),
	normalize_timestamps INTEGER,
	password VARCHAR(255),
	status INTEGER,
	type VARCHAR(255),
	PRIMARY KEY (db_id)
);

CREATE TABLE usm_dependency (
	dependency_type VARCHAR(255),
	source_id INTEGER,
	source_string_id INTEGER,
	target_id INTEGER
);

CREATE TABLE usm_dst (
	id INTEGER NOT NULL,
	PRIMARY KEY (id)
);

CREATE TABLE usm_event_instance (
	agent_host_id INTEGER,
	event_id INTEGER,
	event_instance_id INTEGER NOT NULL,
	schema_comp_id INTEGER,
	target_host_id INTEGER,
	PRIMARY KEY (event_instance_id)
);

CREATE TABLE usm_exchange_rate (
	currency VARCHAR(255),
	exchange_date TIMESTAMP,
	rate DECIMAL(20,6),
	symbol_1 VARCHAR(255),
	symbol_2 VARCHAR(255)
);

CREATE TABLE usm_export (
	domain VARCHAR(255),
	domainid VARCHAR(255),
	domainname VARCHAR(255),
	fields VARCHAR(255),
	formats VARCHAR(255),
	id INTEGER NOT NULL,
	name VARCHAR(255),
	result VARCHAR(255),
	resultmsg VARCHAR(255),
	type INTEGER,
	PRIMARY KEY (id)
);

CREATE TABLE usm_featured_offering (
	feature_type VARCHAR(255),
	featured_in_offering_id INTEGER,
	featured_offering_id INTEGER NOT NULL,
	PRIMARY KEY (featured_offering_id)
);

CREATE TABLE usm_fiscal_period (
	date_1 TIMESTAMP,
	date_2 TIMESTAMP,
	domain VARCHAR(255),
	domainid VARCHAR(255),
	domainname VARCHAR(255),
	dowhere VARCHAR(255),
	end_date TIMESTAMP,
	fp_id INTEGER NOT NULL,
	fromdf VARCHAR(255),
	is_used INTEGER,
	name VARCHAR(255),
	num_records INTEGER,
	parsedfieldorder VARCHAR(255),
	period INTEGER,
	period_name VARCHAR(255),
	result VARCHAR(255),
	resultmsg VARCHAR(255),
	sort VARCHAR(255),
	spec VARCHAR(255),
	sql VARCHAR(255),
	start_date TIMESTAMP,
	text_1 VARCHAR(255),
	todf VARCHAR(255),
	year INTEGER,
	PRIMARY KEY (fp_id)
);


CREATE TABLE usm_form_entities (
    form_entity_id        BIGINT        NOT NULL PRIMARY KEY,
    form_entity_name      VARCHAR(255),
    form_entity_type      INTEGER       NOT NULL,
    form_entity_parent_id BIGINT,
    form_entity_path      VARCHAR(1000),
    form_entity_position  INTEGER,
    tenant_id             VARCHAR(64),
    is_system_object      INTEGER       DEFAULT 0 NOT NULL,
    system_comp_id        BIGINT,
    created_by            VARCHAR(255),
    created_date          TIMESTAMP,
    last_mod_by           VARCHAR(255),
    last_mod_date         TIMESTAMP
);
CREATE INDEX usm_form_entities_parent ON usm_form_entities (form_entity_parent_id);
CREATE INDEX usm_form_entities_path ON usm_form_entities (form_entity_path);

CREATE TABLE usm_form_component_attributes (
    form_comp_id  BIGINT        NOT NULL,
    attr_name     VARCHAR(255)  NOT NULL,
    attr_value    VARCHAR(4000),
    attr_locale   VARCHAR(32)   NOT NULL,
    attr_type     VARCHAR(16)   DEFAULT '1'
);
CREATE INDEX usm_form_comp_attr_comp ON usm_form_component_attributes (form_comp_id, attr_locale);

CREATE TABLE usm_guinode (
	access_depth INTEGER,
	acl_id VARCHAR(255),
	content VARCHAR(4000),
	content_type INTEGER,
	guinode_id VARCHAR(255) NOT NULL,
	guinode_parent_id VARCHAR(255),
	help_url VARCHAR(255),
	icon1 VARCHAR(255),
	icon_used INTEGER,
	is_secured INTEGER,
	is_system INTEGER,
	keywords VARCHAR(255),
	label VARCHAR(255),
	launch VARCHAR(255),
	need_login INTEGER,
	object_id VARCHAR(255),
	separate_window INTEGER,
	title VARCHAR(255),
	type INTEGER,
	xsl_presentation VARCHAR(255),
	xsl_transformation VARCHAR(255),
	PRIMARY KEY (guinode_id)
);

CREATE TABLE usm_guinode_content (
	content VARCHAR(4000),
	content_order INTEGER,
	guinode_id VARCHAR(255)
);

CREATE TABLE usm_hierachical_data_types (
	authenticate VARCHAR(255),
	contentpack VARCHAR(255),
	d VARCHAR(255),
	deleted_rt_id INTEGER,
	domainid VARCHAR(255),
	domainname VARCHAR(255),
	domaintype VARCHAR(255),
	format VARCHAR(255),
	hdt_children VARCHAR(255),
	hdt_created_by_uuid VARBINARY(16),
	hdt_created_date TIMESTAMP,
	hdt_id VARCHAR(255) NOT NULL,
	hdt_is_system VARCHAR(255),
	hdt_last_modified_date TIMESTAMP,
	hdt_name VARCHAR(255),
	hdt_parent_id VARCHAR(255),
	hdt_path VARCHAR(255),
	hdt_status VARCHAR(255),
	hdt_tenant_id VARCHAR(255),
	hdt_type VARCHAR(255),
	modalwindow VARCHAR(255),
	num_records INTEGER,
	query VARCHAR(4000),
	result VARCHAR(255),
	rt_parent VARCHAR(255),
	searchtype VARCHAR(255),
	text_3 VARCHAR(255),
	used VARCHAR(255),
	usedby VARCHAR(255),
	userid VARCHAR(255),
	PRIMARY KEY (hdt_id)
);

CREATE TABLE usm_host (
	accountlist VARCHAR(255),
	event_id INTEGER,
	file_type VARCHAR(255),
	host_id INTEGER NOT NULL,
	host_list VARCHAR(255),
	hostname VARCHAR(255),
	id INTEGER,
	metric_id INTEGER,
	metriclist VARCHAR(255),
	new VARCHAR(255),
	offerlist VARCHAR(255),
	old VARCHAR(255),
	profile VARCHAR(255),
	schema_comp_list VARCHAR(255),
	schemalist VARCHAR(255),
	source_table VARCHAR(255),
	table_id INTEGER,
	table_name VARCHAR(255),
	table_name2 VARCHAR(255),
	tables VARCHAR(255),
	target_table VARCHAR(255),
	tenantlist VARCHAR(255),
	PRIMARY KEY (host_id)
);

CREATE TABLE usm_icon (
	icon_id VARCHAR(255) NOT NULL,
	mime_type VARCHAR(255),
	name VARCHAR(255),
	type VARCHAR(255),
	url VARCHAR(255),
	PRIMARY KEY (icon_id)
);

CREATE TABLE usm_id_pd (
	id INTEGER NOT NULL,
	PRIMARY KEY (id)
);

CREATE TABLE usm_id_plan (
	id INTEGER NOT NULL,
	PRIMARY KEY (id)
);

CREATE TABLE usm_import_export_mapping (
	created_date TIMESTAMP,
	domain VARCHAR(255),
	id VARCHAR(1000) NOT NULL,
	last_export_date TIMESTAMP,
	last_import_date TIMESTAMP,
	table_name VARCHAR(255) NOT NULL,
	uuid VARBINARY(16),
	PRIMARY KEY (table_name,id)
);

CREATE TABLE usm_invoice_history (
	bill_date TIMESTAMP,
	billing_cycle VARCHAR(255),
	billing_cycle_interval INTEGER,
	days_due_default INTEGER,
	domain VARCHAR(255),
	end_date TIMESTAMP,
	forced INTEGER,
	group_name VARCHAR(255),
	invoice_history_id INTEGER NOT NULL,
	number_of_invoices INTEGER,
	parent_domain VARCHAR(255),
	period_from_date TIMESTAMP,
	period_to_date TIMESTAMP,
	phases INTEGER,
	rollback_date TIMESTAMP,
	start_date TIMESTAMP,
	status INTEGER,
	system_name VARCHAR(255),
	total_invoices INTEGER,
	PRIMARY KEY (invoice_history_id)
);

CREATE TABLE usm_keyword (
	keyword VARCHAR(255),
	keyword_id INTEGER NOT NULL,
	PRIMARY KEY (keyword_id)
);

CREATE TABLE usm_lastid (
	name VARCHAR(255) NOT NULL,
	id INTEGER,
	PRIMARY KEY (name)
);

CREATE TABLE usm_launchpad (
	access_depth INTEGER,
	acl_id VARCHAR(255),
	content VARCHAR(4000),
	content_type INTEGER,
	display_intree INTEGER,
	icon_used_image VARCHAR(255),
	is_default INTEGER,
	is_selected INTEGER,
	job_title VARCHAR(255),
	launchpad_id VARCHAR(255) NOT NULL,
	launchpad_parent_id VARCHAR(255),
	menu_type INTEGER,
	object_id VARCHAR(255),
	product_code VARCHAR(255),
	separate_window INTEGER,
	tag_name VARCHAR(255),
	title VARCHAR(255),
	xsl_presentation VARCHAR(255),
	xsl_transformation VARCHAR(255),
	PRIMARY KEY (launchpad_id)
);

CREATE TABLE usm_launchpad_content (
	content VARCHAR(4000),
	content_order INTEGER,
	launchpad_id VARCHAR(255)
);

CREATE TABLE usm_link_account_user (
	account_id INTEGER NOT NULL,
	type INTEGER,
	user_id VARCHAR(255) NOT NULL,
	userid VARCHAR(255),
	PRIMARY KEY (account_id,user_id)
);

CREATE TABLE usm_link_billing_account_group (
	account_no VARCHAR(255),
	group_id INTEGER,
	type VARCHAR(255)
);

CREATE TABLE usm_link_guinode_guinode (
	guinode_id VARCHAR(255),
	guinode_parent_id VARCHAR(255),
	link_order INTEGER
);

CREATE TABLE usm_link_launchpad_launchpad (
	launchpad_id VARCHAR(255),
	launchpad_parent_id VARCHAR(255),
	link_order INTEGER
);

CREATE TABLE usm_link_metric_schema_comp (
	metric_id INTEGER,
	schema_comp_id INTEGER
);

CREATE TABLE usm_link_mr_import_event_inst (
	event_instance_id INTEGER,
	import_id INTEGER
);

CREATE TABLE usm_link_object_keyword (
	keyword_id INTEGER,
	object_id VARCHAR(255),
	object_type VARCHAR(255)
);

-- Column order as CCMDB inserts rows without a column list: values(offering, CI, 0).
CREATE TABLE usm_link_offering_ci (
	offering_id INTEGER,
	ci_uuid VARBINARY(16),
	delete_flag INTEGER
);

CREATE TABLE usm_link_option_policy (
	in_1 VARCHAR(255),
	policy_id VARCHAR(64) NOT NULL,
	service_option_id INTEGER NOT NULL,
	PRIMARY KEY (service_option_id,policy_id)
);

CREATE TABLE usm_link_option_ruleaction (
	in_1 VARCHAR(255),
	rule_action_id VARCHAR(255) NOT NULL,
	service_option_id INTEGER NOT NULL,
	PRIMARY KEY (service_option_id,rule_action_id)
);

CREATE TABLE usm_link_rateitem_model (
	created_by_user_id VARCHAR(255),
	created_date TIMESTAMP,
	model_uuid VARBINARY(16),
	rate_item_id INTEGER
);

CREATE TABLE usm_link_report_variable_data (
	report_data_id VARCHAR(255),
	report_variable_id VARCHAR(255)
);

CREATE TABLE usm_link_request_reservation (
	id INTEGER,
	request_id INTEGER NOT NULL,
	reservation_form_sub_detail_id INTEGER,
	reservation_id VARCHAR(255) NOT NULL,
	reservation_sub_detail_id INTEGER NOT NULL,
	tracking_id VARBINARY(16),
	PRIMARY KEY (request_id,reservation_sub_detail_id,reservation_id)
);

CREATE TABLE usm_link_sla_calendar_event (
	calendar_id VARCHAR(255),
	event_id VARCHAR(255)
);

CREATE TABLE usm_link_subscription_asset (
	asset_uuid VARBINARY(16),
	request_id INTEGER,
	request_item_id INTEGER
);

CREATE TABLE usm_link_ticket_request_item (
	persid VARCHAR(255),
	ref_num VARCHAR(255),
	request_id INTEGER,
	request_item_id INTEGER
);

CREATE TABLE usm_localization_ntext_value (
	attr_localized_value VARCHAR(255),
	attr_name VARCHAR(255),
	created_date TIMESTAMP,
	last_modified_date TIMESTAMP,
	locale_code VARCHAR(255),
	obj_id INTEGER,
	obj_tbl_id INTEGER
);

CREATE TABLE usm_localization_value (
	attr_localized_value VARCHAR(255),
	attr_name VARCHAR(255),
	created_date TIMESTAMP,
	last_modified_date TIMESTAMP,
	locale_code VARCHAR(255),
	obj_id INTEGER,
	obj_tbl_id INTEGER,
	rd VARCHAR(255)
);

CREATE TABLE usm_metric (
	metric_category_id INTEGER,
	metric_id INTEGER NOT NULL,
	schema_id INTEGER,
	PRIMARY KEY (metric_id)
);

CREATE TABLE usm_metric_category (
	metric_category_id INTEGER NOT NULL,
	name VARCHAR(255),
	PRIMARY KEY (metric_category_id)
);

CREATE TABLE usm_mr_ierror (
	err_code VARCHAR(255),
	err_text VARCHAR(255),
	file_col INTEGER,
	file_row INTEGER,
	ref_id INTEGER,
	status INTEGER,
	type INTEGER
);

CREATE TABLE usm_mr_ievent_load (
	file_id INTEGER,
	import_id INTEGER,
	insert_time TIMESTAMP,
	load_from VARCHAR(255),
	load_status VARCHAR(255),
	load_to VARCHAR(255)
);

CREATE TABLE usm_mr_ifield (
	data_format VARCHAR(255),
	field_id INTEGER,
	ftype_id INTEGER,
	id INTEGER,
	mkey VARCHAR(255),
	pos_1 VARCHAR(255),
	pos_2 VARCHAR(255),
	table_id INTEGER,
	value VARCHAR(4000),
	value_type VARCHAR(255)
);

CREATE TABLE usm_mr_ifile (
	client_file VARCHAR(255),
	domain VARCHAR(255),
	err_code VARCHAR(255),
	err_text VARCHAR(4000),
	filter VARCHAR(4000),
	id INTEGER NOT NULL,
	loaded INTEGER,
	proc_id VARCHAR(255),
	process_date VARCHAR(255),
	rejected INTEGER,
	row_count INTEGER,
	server_file VARCHAR(255),
	source_id VARCHAR(255),
	status INTEGER,
	table_id INTEGER,
	upload_date TIMESTAMP,
	user_id VARCHAR(255),
	user_text VARCHAR(4000),
	PRIMARY KEY (id)
);

CREATE TABLE usm_mr_iftype (
	check_type VARCHAR(255),
	field_decimal VARCHAR(255),
	field_name VARCHAR(255),
	field_size INTEGER,
	field_type VARCHAR(255),
	ftypes VARCHAR(255),
	id INTEGER NOT NULL,
	mandatory VARCHAR(255),
	name VARCHAR(255),
	status INTEGER,
	to_field VARCHAR(255),
	value_1 VARCHAR(255),
	value_2 VARCHAR(255),
	value_3 VARCHAR(255),
	value_4 VARCHAR(255),
	PRIMARY KEY (id)
);

CREATE TABLE usm_mr_imap (
	mkey VARCHAR(255),
	type INTEGER,
	value VARCHAR(4000)
);

CREATE TABLE usm_mr_import (
	build_expr VARCHAR(255),
	domain VARCHAR(255),
	event_id INTEGER,
	id INTEGER NOT NULL,
	import_type VARCHAR(255),
	metric_id INTEGER,
	name VARCHAR(255),
	priority INTEGER,
	status INTEGER,
	status_date TIMESTAMP,
	table_id INTEGER,
	table_name VARCHAR(255),
	user_text VARCHAR(255),
	PRIMARY KEY (id)
);

-- Columns in the order of SMEngine's insert without a column list.
CREATE TABLE usm_mr_iref (
	type INTEGER,
	file_id INTEGER,
	ebulk_id INTEGER,
	rbulk_id INTEGER,
	event_table VARCHAR(255),
	import_id INTEGER,
	metric_id INTEGER
);

CREATE TABLE usm_mr_iresult (
	class VARCHAR(255),
	installed_subcomponent_id INTEGER
);

CREATE TABLE usm_mr_iresult_cpu (
	account_no VARCHAR(255),
	action INTEGER,
	group_id INTEGER,
	sequence_no INTEGER,
	service_code INTEGER,
	sm_end_time TIMESTAMP,
	sm_start_time TIMESTAMP,
	value DECIMAL(20,6)
);

CREATE TABLE usm_mr_istatus (
	data_flag INTEGER,
	end_date TIMESTAMP,
	status INTEGER
);

CREATE TABLE usm_mr_isystem (
	agg_mode INTEGER,
	ebulk_id INTEGER,
	end_date TIMESTAMP,
	etable_id INTEGER,
	file_id INTEGER,
	ftype_id INTEGER,
	file_path VARCHAR(255),
	group_id INTEGER,
	id INTEGER NOT NULL,
	import_id INTEGER,
	interval VARCHAR(10),
	last_agg_id INTEGER,
	max_date TIMESTAMP,
	min_date TIMESTAMP,
	off_date INTEGER,
	rbulk_id INTEGER,
	start_date TIMESTAMP,
	status INTEGER,
	status_date TIMESTAMP,
	table_id INTEGER,
	PRIMARY KEY (id)
);

-- Bulk ids of aggregation results (SMEngine.InitRBSequenceTable); the seed's rbulk_id is 0.
CREATE SEQUENCE rbulk_id_seq MINVALUE 0 START WITH 1 INCREMENT BY 1;

CREATE TABLE usm_mr_isystem_queue (
	agg_mode INTEGER,
	start_date TIMESTAMP,
	end_date TIMESTAMP,
	status_date TIMESTAMP,
	status INTEGER
);

CREATE TABLE usm_mr_itable (
	domain VARCHAR(255),
	file_format VARCHAR(255),
	file_type VARCHAR(255),
	filter VARCHAR(255),
	id INTEGER NOT NULL,
	key_cols VARCHAR(255),
	load_type VARCHAR(255),
	match VARCHAR(255),
	name VARCHAR(255),
	separator VARCHAR(255),
	source_id VARCHAR(255),
	src_table VARCHAR(255),
	status INTEGER,
	table_name VARCHAR(255),
	user_id VARCHAR(255),
	PRIMARY KEY (id)
);

CREATE TABLE usm_mr_itrend (
	max_value DOUBLE,
	metric_id INTEGER,
	min_value DOUBLE,
	rollup_value DOUBLE,
	row_count INTEGER,
	service_code VARCHAR(255),
	sm_end_time TIMESTAMP,
	sm_start_time TIMESTAMP,
	status INTEGER
);

CREATE TABLE usm_mr_ivalue (
	file_id INTEGER,
	ftype_id INTEGER,
	value VARCHAR(4000)
);

CREATE TABLE usm_news (
	delete_on_expire VARCHAR(255),
	description VARCHAR(4000),
	expire_time INTEGER,
	importance VARCHAR(255),
	message VARCHAR(4000),
	message_type VARCHAR(4000),
	name VARCHAR(255),
	news_id VARCHAR(255) NOT NULL,
	role_id VARCHAR(255),
	session_count INTEGER,
	size INTEGER,
	source_name VARCHAR(255),
	status INTEGER,
	tenant_id VARCHAR(255),
	time_stamp TIMESTAMP,
	user_name VARCHAR(255),
	value VARCHAR(4000),
	PRIMARY KEY (news_id)
);

CREATE TABLE usm_note (
	account_id INTEGER,
	account_label VARCHAR(255),
	created_date TIMESTAMP,
	domain VARCHAR(255),
	note_acl VARCHAR(255),
	note_text VARCHAR(4000),
	note_type INTEGER,
	note_unformatted_text VARCHAR(4000),
	notes_id INTEGER,
	ref_1 VARCHAR(255),
	ref_2 VARCHAR(255),
	ref_3 VARCHAR(255),
	source_id INTEGER,
	source_type INTEGER,
	status INTEGER,
	type_1 INTEGER,
	type_2 INTEGER,
	type_3 INTEGER,
	user_id VARCHAR(255)
);

CREATE TABLE usm_numeric_policy (
	policy_id VARCHAR(64),
	rounding_mode INTEGER,
	scale INTEGER,
	type INTEGER
);

CREATE TABLE usm_object_wf_instance_ref (
	created_date TIMESTAMP,
	modified_date TIMESTAMP,
	object_id1 VARCHAR(255),
	object_id2 VARCHAR(255),
	object_info CLOB,
	object_type VARCHAR(255),
	object_workflow_instance_id INTEGER,
	process_instance_id VARCHAR(255),
	process_server_id VARCHAR(255),
	reassigned_req_pend_act_id INTEGER,
	req_pend_act_id INTEGER,
	status INTEGER,
	user_id VARCHAR(255),
	workflow_type VARCHAR(255)
);

CREATE TABLE usm_offering (
	account VARCHAR(255),
	account_count INTEGER,
	account_id INTEGER,
	account_name VARCHAR(255),
	account_no VARCHAR(255),
	approval_level INTEGER,
	approval_process INTEGER,
	associated_offering VARCHAR(255),
	associated_rate_item VARCHAR(255),
	association VARCHAR(255),
	base_id INTEGER,
	base_offering VARCHAR(255),
	bu_count INTEGER,
	bu_id VARCHAR(255),
	bu_name VARCHAR(255),
	bucketno VARCHAR(255),
	bucketsize VARCHAR(255),
	business_hour_id VARCHAR(255),
	calendar_id VARCHAR(255),
	ci_id VARCHAR(255),
	ci_name VARCHAR(255),
	class VARCHAR(255),
	cmdburl VARCHAR(255),
	cmdbvisualizerserverstatus VARCHAR(255),
	code VARCHAR(255),
	count_val VARCHAR(255),
	created_date TIMESTAMP,
	data VARCHAR(255),
	date_available TIMESTAMP,
	date_cancelled TIMESTAMP,
	date_created TIMESTAMP,
	date_last_modified TIMESTAMP,
	date_unavailable TIMESTAMP,
	default_on_approval_status INTEGER,
	delete_flag INTEGER,
	description VARCHAR(4000),
	domain VARCHAR(255),
	domainid VARCHAR(255),
	effective VARCHAR(255),
	endcount VARCHAR(255),
	enum_2 INTEGER,
	enum_3 INTEGER,
	enum_4 INTEGER,
	family VARCHAR(255),
	feature_sort_order INTEGER,
	feature_sort_order_type INTEGER,
	feature_type VARCHAR(255),
	featured_in_offering_id INTEGER,
	folder_display_type INTEGER,
	format VARCHAR(255),
	id INTEGER,
	image_file VARCHAR(255),
	impact_analysis_url VARCHAR(255),
	info_link VARCHAR(255),
	is_hidden INTEGER,
	is_leaf INTEGER,
	label VARCHAR(255),
	logged_in_user_role VARCHAR(255),
	mobile_enabled VARCHAR(255),
	modified_date TIMESTAMP,
	name VARCHAR(255),
	notes_id INTEGER,
	num_records INTEGER,
	offering_id INTEGER NOT NULL,
	offering_name VARCHAR(255),
	opened_date TIMESTAMP,
	overview_text VARCHAR(4000),
	pageno VARCHAR(255),
	parent_id INTEGER,
	path VARCHAR(255),
	priority INTEGER,
	query VARCHAR(4000),
	rate_col INTEGER,
	rate_row INTEGER,
	rateplanheaderdisplay VARCHAR(255),
	req_by_user_id VARCHAR(255),
	req_for_user_id VARCHAR(255),
	request_count INTEGER,
	request_id INTEGER,
	request_name VARCHAR(255),
	requested_by VARCHAR(255),
	requested_by_cn VARCHAR(255),
	requested_for VARCHAR(255),
	requested_for_cn VARCHAR(255),
	return_params VARCHAR(255),
	role_id VARCHAR(255),
	sd_request_area VARCHAR(255),
	searchtype VARCHAR(255),
	selection_type INTEGER,
	sid VARCHAR(255),
	sort_order INTEGER,
	sort_order_no INTEGER,
	sort_order_type VARCHAR(255),
	startcount VARCHAR(255),
	status INTEGER,
	sub_note_control INTEGER,
	subscription_count INTEGER,
	tenant_id VARCHAR(255),
	tenant_name VARCHAR(255),
	text_6 VARCHAR(255),
	text_7 VARCHAR(255),
	top_base_offering VARCHAR(255),
	totalbuckets VARCHAR(255),
	totalcount VARCHAR(255),
	tree_level INTEGER,
	type INTEGER,
	url VARCHAR(255),
	version VARCHAR(255),
	visualizerurl VARCHAR(255),
	PRIMARY KEY (offering_id)
);

CREATE TABLE usm_offering_ratedef_inclusion (
	base_id INTEGER,
	child_id INTEGER,
	hdt_id INTEGER,
	hdt_parent_id VARCHAR(255),
	hdt_status VARCHAR(255),
	id INTEGER NOT NULL,
	parent_id INTEGER,
	rate_plan_id INTEGER,
	selection INTEGER,
	PRIMARY KEY (id)
);

CREATE TABLE usm_offering_rplan_inclusion (
	base_id INTEGER,
	child_id INTEGER,
	id INTEGER NOT NULL,
	layout VARCHAR(255),
	offering_id INTEGER,
	parent_id VARCHAR(255),
	status INTEGER,
	PRIMARY KEY (id)
);

CREATE TABLE usm_offering_sla (
	created_date TIMESTAMP,
	end_status INTEGER,
	is_active INTEGER,
	is_option_decision_sla INTEGER,
	item_id INTEGER,
	last_modified_date TIMESTAMP,
	offering_id INTEGER,
	offering_sla_def_id VARCHAR(255),
	sla_def_name VARCHAR(255),
	sla_expectation_level INTEGER,
	start_status INTEGER,
	vio_millis BIGINT,
	warn_millis VARCHAR(255),
	wrn_millis BIGINT
);

CREATE TABLE usm_offering_sla_history (
	closed_date TIMESTAMP,
	created_date TIMESTAMP,
	effective_date TIMESTAMP,
	sla_definition_status INTEGER,
	sla_history_id VARCHAR(255),
	sla_version_comment VARCHAR(4000),
	user_id VARCHAR(255)
);

CREATE TABLE usm_offering_sla_history_link (
	offering_sla_def_id VARCHAR(255),
	sla_history_id VARCHAR(255)
);

CREATE TABLE usm_payment_method (
	account_no VARCHAR(255) NOT NULL,
	active_date TIMESTAMP,
	closed_date TIMESTAMP,
	date_1 TIMESTAMP,
	domain VARCHAR(255),
	id INTEGER NOT NULL,
	inactive_date TIMESTAMP,
	numeric_1 DECIMAL(20,6),
	numeric_2 DECIMAL(20,6),
	opened_date TIMESTAMP,
	p_address1 VARCHAR(255),
	p_address2 VARCHAR(255),
	p_city VARCHAR(255),
	p_country VARCHAR(255),
	p_email VARCHAR(255),
	p_fax VARCHAR(255),
	p_name VARCHAR(255),
	p_state VARCHAR(255),
	p_tel VARCHAR(255),
	p_title VARCHAR(255),
	p_zip VARCHAR(255),
	parent_domain VARCHAR(255),
	status INTEGER,
	text_1 VARCHAR(255),
	text_2 VARCHAR(255),
	text_3 VARCHAR(255),
	type_1 VARCHAR(255),
	type_2 VARCHAR(255),
	PRIMARY KEY (account_no,id)
);

CREATE TABLE usm_plan (
	numeric_1 DECIMAL(20,6),
	text_1 VARCHAR(255)
);

CREATE TABLE usm_plan_data (
	cp_id INTEGER,
	domain VARCHAR(255),
	fp_id INTEGER,
	item_id INTEGER,
	key VARCHAR(255),
	numeric_1 DECIMAL(20,6),
	ps_id INTEGER,
	total DECIMAL(20,6),
	type INTEGER,
	PRIMARY KEY (type,fp_id,ps_id,cp_id,item_id,domain)
);

CREATE TABLE usm_plan_def (
	activity VARCHAR(255),
	domain VARCHAR(255),
	domainid VARCHAR(255),
	end_year VARCHAR(255),
	fpdomain VARCHAR(255),
	lvl VARCHAR(255),
	lvl_type VARCHAR(255),
	period VARCHAR(255),
	set_code VARCHAR(255),
	start_year VARCHAR(255)
);

CREATE TABLE usm_planning_set (
	description VARCHAR(4000),
	domain VARCHAR(255),
	domainid VARCHAR(255),
	domainname VARCHAR(255),
	element_count INTEGER,
	format VARCHAR(255),
	name VARCHAR(255),
	num_records INTEGER,
	ps_id INTEGER NOT NULL,
	result VARCHAR(255),
	resultmsg VARCHAR(255),
	source INTEGER,
	status INTEGER,
	PRIMARY KEY (ps_id)
);

CREATE TABLE usm_policy_entities (
	policy_id VARCHAR(64) NOT NULL,
	policy_name VARCHAR(255),
	policy_description VARCHAR(4000),
	policy_type INTEGER NOT NULL,
	policy_priority INTEGER DEFAULT 0 NOT NULL,
	policy_status INTEGER DEFAULT 0 NOT NULL,
	policy_condition VARCHAR(4000),
	policy_action VARCHAR(4000),
	parent_id VARCHAR(64),
	tenant_id VARCHAR(255),
	system_object BOOLEAN DEFAULT FALSE NOT NULL,
	created_by VARBINARY(16),
	created_date TIMESTAMP,
	last_mod_by VARBINARY(16),
	last_mod_date TIMESTAMP,
	PRIMARY KEY (policy_id)
);
CREATE INDEX usm_policy_entities_parent ON usm_policy_entities (parent_id);
CREATE INDEX usm_policy_entities_tenant ON usm_policy_entities (tenant_id, policy_type);

CREATE TABLE usm_portal_content (
	col INTEGER,
	dash_id VARCHAR(255),
	data1 VARCHAR(255),
	data2 VARCHAR(255),
	data3 VARCHAR(255),
	full_size INTEGER,
	height INTEGER,
	irow INTEGER,
	is_hidden INTEGER,
	is_label INTEGER,
	new_window VARCHAR(255),
	params VARCHAR(4000),
	portal_content_id VARCHAR(255) NOT NULL,
	portal_template_id VARCHAR(255),
	refresh_time INTEGER,
	resize VARCHAR(255),
	separate_window INTEGER,
	stylesheet_url VARCHAR(255),
	title VARCHAR(255),
	width INTEGER,
	x INTEGER,
	y INTEGER,
	PRIMARY KEY (portal_content_id)
);

CREATE TABLE usm_portal_template (
	asset_id VARCHAR(255),
	authentication_url VARCHAR(255),
	content_type INTEGER,
	content_url VARCHAR(255),
	created_date TIMESTAMP,
	credentials VARCHAR(255),
	criteria VARCHAR(255),
	data1 VARCHAR(255),
	data2 VARCHAR(255),
	data3 VARCHAR(255),
	description VARCHAR(4000),
	embedded_content VARCHAR(4000),
	embedded_xsl VARCHAR(4000),
	expire_date TIMESTAMP,
	expiredate VARCHAR(255),
	file_name VARCHAR(255),
	guinode_id VARCHAR(255),
	icon_used VARCHAR(255),
	icon_used_image VARCHAR(255),
	is_system INTEGER,
	keywords VARCHAR(255),
	label VARCHAR(255),
	modified_date TIMESTAMP,
	name VARCHAR(255),
	new_window VARCHAR(255),
	params VARCHAR(4000),
	parent_tenant_id VARCHAR(255),
	parse_content VARCHAR(4000),
	portal_template_id VARCHAR(255) NOT NULL,
	portal_template_parent_id VARCHAR(255),
	status INTEGER,
	tag_name VARCHAR(255),
	tenant_id VARCHAR(255),
	user_id VARCHAR(255),
	userid VARCHAR(255),
	xsl_url VARCHAR(255),
	PRIMARY KEY (portal_template_id)
);

CREATE TABLE usm_pwd_policy (
	pwd_policy_id VARCHAR(255) NOT NULL,
	PRIMARY KEY (pwd_policy_id)
);

CREATE TABLE usm_queue_item (
	deleted_time TIMESTAMP,
	end_time TIMESTAMP,
	start_time TIMESTAMP,
	delete_item INTEGER,
	priority_no INTEGER,
	data1 VARCHAR(4000),
	data3 VARCHAR(4000),
	item_comment VARCHAR(4000),
	queue_item_name VARCHAR(255),
	created_time TIMESTAMP,
	data2 VARCHAR(255),
	group_id VARCHAR(255),
	owner VARCHAR(255),
	queue_item_details_count INTEGER,
	queue_item_id INTEGER NOT NULL,
	status INTEGER,
	type VARCHAR(255),
	PRIMARY KEY (queue_item_id)
);

CREATE TABLE usm_queue_item_detail (
	queue_item_detail_id INTEGER NOT NULL,
	queue_item_id INTEGER,
	created_time TIMESTAMP,
	owner VARCHAR(255),
	status INTEGER,
	details1 VARCHAR(4000),
	details2 VARCHAR(255),
	details3 VARCHAR(255),
	details4 VARCHAR(255),
	details5 VARCHAR(4000),
	PRIMARY KEY (queue_item_detail_id)
);

CREATE TABLE usm_rate_def_ext (
	ext_key VARCHAR(255),
	ext_value VARCHAR(255),
	id INTEGER NOT NULL,
	item_id INTEGER,
	PRIMARY KEY (id)
);

CREATE TABLE usm_rate_definition (
	aggregate_advanced_charges VARCHAR(255),
	aggregate_current_charges VARCHAR(255),
	allowed_cancellation_state VARCHAR(255),
	approval_level INTEGER,
	approval_process INTEGER,
	associated_offering VARCHAR(255),
	associated_rate_item VARCHAR(255),
	association_id INTEGER,
	auto_include INTEGER,
	auto_subscribe INTEGER,
	base_id INTEGER,
	bu VARCHAR(255),
	bucket_num VARCHAR(255),
	bucketno VARCHAR(255),
	bucketsize VARCHAR(255),
	category INTEGER,
	category_class INTEGER,
	category_subclass INTEGER,
	changeto_item_id INTEGER,
	class VARCHAR(255),
	code VARCHAR(255),
	contractual_metric VARCHAR(4000),
	currency_1 VARCHAR(255),
	currency_2 VARCHAR(255),
	date_1 TIMESTAMP,
	date_2 TIMESTAMP,
	date_available TIMESTAMP,
	date_unavailable TIMESTAMP,
	domain VARCHAR(255),
	effective INTEGER,
	enum_1 INTEGER,
	enum_10 INTEGER,
	enum_11 INTEGER,
	enum_12 INTEGER,
	enum_13 INTEGER,
	enum_14 INTEGER,
	enum_15 INTEGER,
	enum_2 INTEGER,
	enum_3 INTEGER,
	enum_4 INTEGER,
	enum_5 INTEGER,
	enum_6 INTEGER,
	enum_7 INTEGER,
	enum_8 INTEGER,
	enum_9 INTEGER,
	external_id INTEGER,
	formheaderdisplay INTEGER,
	full_rate DECIMAL(20,6),
	id INTEGER,
	info_link VARCHAR(255),
	is_hidden INTEGER,
	item_id INTEGER NOT NULL,
	incentive_metric VARCHAR(4000),
	item_text VARCHAR(4000),
	item_type INTEGER,
	keywords VARCHAR(4000),
	name VARCHAR(255),
	notes_id INTEGER,
	numeric_1 DECIMAL(20,6),
	numeric_2 DECIMAL(20,6),
	plugin_id INTEGER,
	rate_col INTEGER,
	rate_plan_id INTEGER,
	rate_row INTEGER,
	resultmsg VARCHAR(255),
	sd_request_area VARCHAR(255),
	service_option_id INTEGER,
	sla_duration VARCHAR(255),
	status INTEGER,
	sub_note_control INTEGER,
	text_1 VARCHAR(255),
	text_2 VARCHAR(255),
	text_3 VARCHAR(255),
	text_4 VARCHAR(255),
	text_5 VARCHAR(255),
	text_6 VARCHAR(255),
	text_7 VARCHAR(255),
	total_count INTEGER,
	totalcount VARCHAR(255),
	track_as_asset INTEGER,
	unittype_id INTEGER,
	uuid VARBINARY(16),
	value VARCHAR(4000),
	PRIMARY KEY (item_id)
);

CREATE TABLE usm_rate_plan (
	child_id INTEGER,
	code VARCHAR(255),
	date_available TIMESTAMP,
	date_cancelled TIMESTAMP,
	date_created TIMESTAMP,
	date_last_modified TIMESTAMP,
	date_unavailable TIMESTAMP,
	description VARCHAR(4000),
	domain VARCHAR(255),
	folder VARCHAR(255),
	has_header INTEGER,
	is_inherited INTEGER,
	notes_id INTEGER,
	offering_id INTEGER,
	rate_plan_id INTEGER NOT NULL,
	rate_plan_name VARCHAR(255),
	rate_plan_type VARCHAR(255),
	sd_request_area VARCHAR(255),
	selection_type INTEGER,
	sort_order_no INTEGER,
	status INTEGER,
	sub_note_control INTEGER,
	total_cols INTEGER,
	total_rows INTEGER,
	PRIMARY KEY (rate_plan_id)
);

CREATE TABLE usm_rateplan_inclusion (
	child_id INTEGER,
	id INTEGER,
	parent_id VARCHAR(255)
);

CREATE TABLE usm_rateplan_inheritance (
	base_id INTEGER,
	derived_id INTEGER,
	id INTEGER,
	item_id INTEGER
);

CREATE TABLE usm_report_data (
	bucket_no INTEGER,
	bucket_size INTEGER,
	class VARCHAR(255),
	comments VARCHAR(4000),
	data1 VARCHAR(4000),
	data2 VARCHAR(4000),
	dataobject_type INTEGER,
	db_id VARCHAR(255),
	dblock_type INTEGER,
	delimiter VARCHAR(255),
	description VARCHAR(4000),
	field_value_mapping VARCHAR(4000),
	fields VARCHAR(4000),
	folder VARCHAR(255),
	guinode_id VARCHAR(255),
	name VARCHAR(255),
	owner VARCHAR(255),
	page_functions VARCHAR(4000),
	post_actions VARCHAR(4000),
	pre_actions VARCHAR(4000),
	pvt_aggregate_fields VARCHAR(4000),
	pvt_aggregate_type INTEGER,
	pvt_col_sort_order INTEGER,
	pvt_column_fields VARCHAR(4000),
	pvt_data VARCHAR(4000),
	pvt_data_fields VARCHAR(4000),
	pvt_empty_cell_value VARCHAR(255),
	pvt_error_value VARCHAR(255),
	pvt_orig_fields VARCHAR(4000),
	pvt_row_fields VARCHAR(4000),
	pvt_sort_order INTEGER,
	pvt_totals INTEGER,
	query_string VARCHAR(4000),
	refresh_time INTEGER,
	reg_join_query_string VARCHAR(4000),
	report_data_id VARCHAR(255) NOT NULL,
	report_functions VARCHAR(4000),
	report_variable_string VARCHAR(4000),
	status INTEGER,
	time_stamp TIMESTAMP,
	type VARCHAR(255),
	PRIMARY KEY (report_data_id)
);

CREATE TABLE usm_report_dataview (
	args VARCHAR(255),
	base_folder VARCHAR(255),
	bucket_no INTEGER,
	bucket_size INTEGER,
	chart_settings VARCHAR(4000),
	column_functions VARCHAR(4000),
	column_rules VARCHAR(4000),
	comments VARCHAR(4000),
	created_time TIMESTAMP,
	data1 VARCHAR(4000),
	data2 VARCHAR(4000),
	dataobject_string VARCHAR(4000),
	dataview_type INTEGER,
	delimiter VARCHAR(255),
	description VARCHAR(4000),
	dv_urls VARCHAR(255),
	external_cleanup VARCHAR(255),
	external_cmd VARCHAR(4000),
	external_file_name VARCHAR(255),
	external_format VARCHAR(255),
	external_params VARCHAR(4000),
	file_name VARCHAR(255),
	folder VARCHAR(255),
	get_variables_page VARCHAR(255),
	guinode_id VARCHAR(255),
	html VARCHAR(255),
	id INTEGER,
	legend VARCHAR(4000),
	metering_string VARCHAR(4000),
	name VARCHAR(255),
	output_type VARCHAR(255),
	owner VARCHAR(255),
	path VARCHAR(255),
	post_actions VARCHAR(4000),
	pre_actions VARCHAR(4000),
	print_settings VARCHAR(4000),
	refresh_time INTEGER,
	report_data_id VARCHAR(255),
	report_dataview_id VARCHAR(255) NOT NULL,
	report_description VARCHAR(4000),
	report_style_chart VARCHAR(4000),
	report_style_table VARCHAR(4000),
	result VARCHAR(255),
	resultlist VARCHAR(255),
	resultmsg VARCHAR(255),
	root_folder VARCHAR(255),
	status INTEGER,
	table_settings VARCHAR(4000),
	time_stamp TIMESTAMP,
	type VARCHAR(255),
	url VARCHAR(255),
	web_root VARCHAR(255),
	PRIMARY KEY (report_dataview_id)
);

CREATE TABLE usm_report_dataview_field (
	field VARCHAR(255),
	field_type VARCHAR(255),
	report_dataview_id VARCHAR(255)
);

CREATE TABLE usm_report_layout (
	account_id INTEGER,
	accountid VARCHAR(255),
	address1 VARCHAR(255),
	address2 VARCHAR(255),
	address_1 VARCHAR(255),
	address_2 VARCHAR(255),
	agent_host_id INTEGER,
	alias VARCHAR(255),
	application_id INTEGER,
	args VARCHAR(255),
	asset_id VARCHAR(255),
	asset_parent_id VARCHAR(255),
	attachment_url VARCHAR(255),
	authentication_url VARCHAR(255),
	base_folder VARCHAR(255),
	c2 VARCHAR(255),
	charege_type VARCHAR(255),
	city VARCHAR(255),
	comments VARCHAR(4000),
	common_name VARCHAR(255),
	contact_uuid VARBINARY(16),
	content_type INTEGER,
	content_url VARCHAR(255),
	contract_id INTEGER,
	country VARCHAR(255),
	county VARCHAR(255),
	created_date TIMESTAMP,
	created_time TIMESTAMP,
	credentials VARCHAR(255),
	criteria VARCHAR(255),
	currency_type_code VARCHAR(255),
	data1 VARCHAR(255),
	data2 VARCHAR(255),
	data3 VARCHAR(255),
	data4 VARCHAR(255),
	data5 VARCHAR(255),
	data6 VARCHAR(255),
	data7 VARCHAR(255),
	default_domain VARCHAR(255),
	default_role VARCHAR(255),
	delegate VARCHAR(255),
	description VARCHAR(4000),
	dm_profile_id INTEGER,
	document_string VARCHAR(4000),
	domain VARCHAR(255),
	domain_type VARCHAR(255),
	domainlevel VARCHAR(255),
	domainlevels VARCHAR(255),
	domainnames VARCHAR(255),
	domainrole VARCHAR(255),
	domainroles VARCHAR(255),
	dv_urls VARCHAR(255),
	email VARCHAR(255),
	embedded_content VARCHAR(4000),
	embedded_xsl VARCHAR(4000),
	event_id INTEGER,
	event_instance_id INTEGER,
	expire_date TIMESTAMP,
	expiredate VARCHAR(255),
	external_params VARCHAR(4000),
	fax VARCHAR(255),
	file_name VARCHAR(255),
	file_size INTEGER,
	first_name VARCHAR(255),
	folder VARCHAR(255),
	get_variables_page VARCHAR(255),
	given_name VARCHAR(255),
	guinode_id VARCHAR(255),
	html VARCHAR(255),
	icon_used INTEGER,
	icon_used_image VARCHAR(255),
	id INTEGER,
	ignore_notification VARCHAR(255),
	inactive INTEGER,
	is_folder INTEGER,
	is_system INTEGER,
	keywords VARCHAR(255),
	label VARCHAR(255),
	last_name VARCHAR(255),
	location_comment VARCHAR(255),
	location_fax VARCHAR(255),
	location_name VARCHAR(255),
	location_phone VARCHAR(255),
	location_uuid VARBINARY(16),
	lock_token VARCHAR(255),
	locked VARCHAR(255),
	lockout_time TIMESTAMP,
	login_domain VARCHAR(255),
	major_version INTEGER,
	manager VARCHAR(255),
	metric_category_id INTEGER,
	metric_id INTEGER,
	metric_instance_id INTEGER,
	metric_type VARCHAR(255),
	metric_version INTEGER,
	middle_name VARCHAR(255),
	mime_type VARCHAR(255),
	minor_version INTEGER,
	mobile VARCHAR(255),
	modified_date TIMESTAMP,
	name VARCHAR(255),
	new_window VARCHAR(255),
	note_id INTEGER,
	note_text VARCHAR(255),
	object_id VARCHAR(255),
	object_type VARCHAR(255),
	output_type VARCHAR(255),
	owner VARCHAR(255),
	pager VARCHAR(255),
	params VARCHAR(4000),
	parent_tenant_id VARCHAR(255),
	parse_content VARCHAR(4000),
	partition_id INTEGER,
	path VARCHAR(255),
	portal_template_id VARCHAR(255),
	portal_template_parent_id VARCHAR(255),
	primary_phone VARCHAR(255),
	ref_1 VARCHAR(255),
	report_data_id VARCHAR(255),
	report_layout_id VARCHAR(255) NOT NULL,
	req_by_account_id INTEGER,
	req_for_account_id INTEGER,
	request_account VARCHAR(255),
	request_account_id INTEGER,
	request_name VARCHAR(255),
	request_url VARCHAR(255),
	requestor VARCHAR(255),
	resource_name VARCHAR(255),
	result VARCHAR(255),
	resultlist VARCHAR(255),
	resultmsg VARCHAR(255),
	role VARCHAR(255),
	role_id VARCHAR(255),
	root_folder VARCHAR(255),
	rounding_mode INTEGER,
	scale INTEGER,
	schema_comp_id INTEGER,
	schema_id INTEGER,
	schema_instance_id INTEGER,
	sdticketid VARCHAR(255),
	secondary_phone VARCHAR(255),
	serreqdelegates VARCHAR(255),
	serviceconfig_id INTEGER,
	sla_config_id INTEGER,
	sla_engine_id INTEGER,
	sla_instance_id INTEGER,
	sla_metric_instance_id INTEGER,
	sla_metric_instance_name VARCHAR(255),
	sla_metric_instance_type VARCHAR(255),
	slo_instance_id INTEGER,
	slo_instance_parent_id VARCHAR(255),
	state VARCHAR(255),
	status INTEGER,
	stylesheet_id INTEGER,
	subscription_detail_id INTEGER,
	subscription_id INTEGER,
	supervisor_contact_uuid VARBINARY(16),
	tag_name VARCHAR(255),
	target_host_id INTEGER,
	telephone VARCHAR(255),
	tenant_id VARCHAR(255),
	tenant_name VARCHAR(255),
	time_stamp TIMESTAMP,
	time_zone_code VARCHAR(255),
	title VARCHAR(255),
	type INTEGER,
	unittype_id INTEGER,
	url VARCHAR(255),
	use_calender_events VARCHAR(255),
	user_dependant VARCHAR(255),
	user_id VARCHAR(255),
	userid VARCHAR(255),
	uuid VARBINARY(16),
	web_root VARCHAR(255),
	xsl_url VARCHAR(255),
	zipcode VARCHAR(255),
	PRIMARY KEY (report_layout_id)
);

CREATE TABLE usm_report_layout_obj_list (
	layout_object_list VARCHAR(4000),
	report_dataview_id VARCHAR(255),
	report_layout_id VARCHAR(255)
);

CREATE TABLE usm_report_variable (
	report_variable_id VARCHAR(255) NOT NULL,
	constraints VARCHAR(4000),
	contentpack VARCHAR(255),
	data_type VARCHAR(255),
	description VARCHAR(4000),
	domain VARCHAR(255),
	format VARCHAR(255),
	name VARCHAR(255),
	num_records INTEGER,
	prompt VARCHAR(255),
	status INTEGER,
	type VARCHAR(255),
	value VARCHAR(4000),
	PRIMARY KEY (report_variable_id)
);

CREATE TABLE usm_request (
	code VARCHAR(255),
	comments VARCHAR(4000),
	completion_date TIMESTAMP,
	context_type INTEGER,
	created_date TIMESTAMP,
	desired_date TIMESTAMP,
	domain VARCHAR(255),
	format VARCHAR(255),
	label VARCHAR(255),
	locale VARCHAR(255),
	modified_date TIMESTAMP,
	name VARCHAR(255),
	num_records INTEGER,
	opened_date TIMESTAMP,
	priority INTEGER,
	req_by_account_id INTEGER,
	req_by_user_id VARCHAR(255),
	req_by_uuid VARBINARY(16),
	req_for_account_id INTEGER,
	req_for_user_id VARCHAR(255),
	req_for_uuid VARBINARY(16),
	request_id INTEGER NOT NULL,
	status INTEGER,
	tenant_id VARCHAR(255),
	user_id VARCHAR(255),
	PRIMARY KEY (request_id)
);

CREATE TABLE usm_request_auto_delegation (
	delegate_id INTEGER,
	delegation_type VARCHAR(255),
	delegator_id INTEGER,
	req_auto_delegation_id INTEGER
);

CREATE TABLE usm_request_item_form (
	attr_value VARCHAR(255),
	domain VARCHAR(255),
	error_code VARCHAR(255),
	error_details VARCHAR(255),
	form_elem_label VARCHAR(255),
	form_elem_name VARCHAR(255),
	form_elem_value VARCHAR(255),
	form_entity_id INTEGER,
	form_entity_name VARCHAR(255),
	form_entity_position VARCHAR(255),
	form_entity_type VARCHAR(255),
	hidetime VARCHAR(255),
	id INTEGER,
	id_attr_value INTEGER,
	is_visible INTEGER,
	number_of_systems VARCHAR(255),
	number_of_systems_field VARCHAR(255),
	physical_system_id INTEGER,
	request_id INTEGER,
	reservation_id INTEGER,
	reserve_cost_quantity DECIMAL(20,6),
	selected_id_display_name VARCHAR(255),
	subscription_detail_id INTEGER,
	text_1 VARCHAR(255),
	text_3 VARCHAR(255),
	tracking_id VARBINARY(16),
	tracking_resource_id INTEGER,
	user_name VARCHAR(255),
	vm_template_id VARCHAR(255),
	PRIMARY KEY (subscription_detail_id, form_elem_name)
);

CREATE TABLE usm_request_pending_act_hist (
	action_type INTEGER,
	modified_by VARCHAR(255),
	modified_date TIMESTAMP,
	reassigned_req_pend_act_id INTEGER,
	req_pend_act_hist_id INTEGER,
	req_pend_act_id INTEGER
);

CREATE TABLE usm_request_pending_action (
	action_type VARCHAR(255),
	complete_date TIMESTAMP,
	created_date TIMESTAMP,
	description VARCHAR(4000),
	group_id VARCHAR(255),
	is_group INTEGER,
	modified_by VARCHAR(255),
	modified_date TIMESTAMP,
	object_group_id INTEGER,
	object_id VARCHAR(255),
	object_type VARCHAR(255),
	process_instance_id VARCHAR(255),
	request_id INTEGER,
	request_pending_action_id INTEGER NOT NULL,
	sequence_id INTEGER,
	status INTEGER,
	user_id VARCHAR(255),
	userid VARCHAR(255),
	workitem_id VARCHAR(255),
	PRIMARY KEY (request_pending_action_id)
);

CREATE TABLE usm_request_resource_item (
	hdt_path VARCHAR(255),
	resource_item_create_date TIMESTAMP,
	resource_item_hdt_id VARCHAR(255),
	resource_item_id VARCHAR(255) NOT NULL,
	resource_item_identifier VARCHAR(255),
	resource_item_name VARCHAR(255),
	resource_item_parent_id VARCHAR(255),
	resource_item_status INTEGER,
	resource_item_sub_detail_id INTEGER,
	resource_item_url VARCHAR(255),
	PRIMARY KEY (resource_item_id)
);

CREATE TABLE usm_request_sla_instance (
	canceled_time TIMESTAMP,
	completed_time TIMESTAMP,
	created_time TIMESTAMP,
	is_sla_active INTEGER,
	last_event_time BIGINT,
	next_event_time BIGINT,
	next_event_type INTEGER,
	offering_sla_def_id VARCHAR(255),
	paused_time TIMESTAMP,
	request_id INTEGER,
	resumed_time TIMESTAMP,
	sla_instance_id VARCHAR(255),
	sla_status INTEGER,
	subscription_detail_id INTEGER,
	time_to_violate BIGINT,
	time_to_warn BIGINT,
	violated_time TIMESTAMP,
	warned_time TIMESTAMP
);

CREATE TABLE usm_request_sla_service_hour (
	domain VARCHAR(255),
	f VARCHAR(255),
	format VARCHAR(255)
);

CREATE TABLE usm_request_status (
	login_device VARCHAR(255),
	request_id INTEGER,
	request_status_id INTEGER NOT NULL,
	status INTEGER,
	status_date TIMESTAMP,
	status_old INTEGER,
	subscription_detail_id INTEGER,
	user_id VARCHAR(255),
	userid VARCHAR(255),
	PRIMARY KEY (request_status_id)
);

CREATE TABLE usm_request_value (
	data_type INTEGER,
	name VARCHAR(255),
	request_id INTEGER,
	text_1 VARCHAR(255),
	type INTEGER,
	value VARCHAR(4000)
);

CREATE TABLE usm_reservation (
	created_date TIMESTAMP,
	end_date TIMESTAMP,
	external_system_id VARCHAR(255),
	external_system_track_id VARCHAR(255),
	id INTEGER,
	last_modified_date TIMESTAMP,
	reservation_id VARCHAR(255) NOT NULL,
	start_date TIMESTAMP,
	status INTEGER,
	tracking_id VARBINARY(16),
	PRIMARY KEY (reservation_id)
);

CREATE TABLE usm_retry_service (
	arguments VARBINARY(1000000),
	class_name VARCHAR(255),
	id INTEGER,
	method_name VARCHAR(255),
	service_desc VARCHAR(4000),
	service_name VARCHAR(255)
);

CREATE TABLE usm_role (
	access_depth INTEGER,
	accessible_roles VARCHAR(255),
	account_count INTEGER,
	account_id INTEGER,
	account_name VARCHAR(255),
	allowlogindashboards VARCHAR(255),
	association VARCHAR(255),
	bu_count INTEGER,
	bu_id VARCHAR(255),
	bu_name VARCHAR(255),
	bucketno VARCHAR(255),
	bucketsize VARCHAR(255),
	ci_id VARCHAR(255),
	ci_name VARCHAR(255),
	ci_uuid VARBINARY(16),
	class VARCHAR(255),
	cmdburl VARCHAR(255),
	cmdbvisualizerserverstatus VARCHAR(255),
	code VARCHAR(255),
	content VARCHAR(4000),
	count_val VARCHAR(255),
	created_date TIMESTAMP,
	dash_id VARCHAR(255),
	data VARCHAR(255),
	delete_flag INTEGER,
	description VARCHAR(4000),
	domain VARCHAR(255),
	domain_type VARCHAR(255),
	domainid VARCHAR(255),
	endcount VARCHAR(255),
	expire_date TIMESTAMP,
	family VARCHAR(255),
	file_name VARCHAR(255),
	id INTEGER,
	impact_analysis_url VARCHAR(255),
	is_default INTEGER,
	is_shared INTEGER,
	label VARCHAR(255),
	logged_in_user_role VARCHAR(255),
	modified_date TIMESTAMP,
	name VARCHAR(255),
	offering_id INTEGER,
	offering_name VARCHAR(255),
	opened_date TIMESTAMP,
	pageno VARCHAR(255),
	password VARCHAR(255),
	priority INTEGER,
	query VARCHAR(4000),
	rate_item_id INTEGER,
	rate_item_name VARCHAR(255),
	req_by_user_id VARCHAR(255),
	req_for_user_id VARCHAR(255),
	request_count INTEGER,
	request_id INTEGER,
	request_name VARCHAR(255),
	requested_by VARCHAR(255),
	requested_by_cn VARCHAR(255),
	requested_for VARCHAR(255),
	requested_for_cn VARCHAR(255),
	result VARCHAR(255),
	resultmsg VARCHAR(255),
	return_params VARCHAR(255),
	role_id VARCHAR(255) NOT NULL,
	searchtype VARCHAR(255),
	show_event_console VARCHAR(255),
	show_resource_tree VARCHAR(255),
	sid VARCHAR(255),
	startcount VARCHAR(255),
	status INTEGER,
	subscription_count INTEGER,
	template VARCHAR(255),
	tenant_id VARCHAR(255),
	tenant_name VARCHAR(255),
	totalbuckets VARCHAR(255),
	totalcount VARCHAR(255),
	url VARCHAR(255),
	username VARCHAR(255),
	visualizerurl VARCHAR(255),
	xsl_presentation VARCHAR(255),
	PRIMARY KEY (role_id)
);

CREATE TABLE usm_rule (
	description VARCHAR(4000),
	display_name VARCHAR(255),
	event_type_id VARCHAR(255),
	expire_time TIMESTAMP,
	is_hidden INTEGER,
	is_system INTEGER,
	rule_id VARCHAR(255) NOT NULL,
	start_time TIMESTAMP,
	status INTEGER,
	sub_type VARCHAR(255),
	type VARCHAR(255),
	PRIMARY KEY (rule_id)
);

CREATE TABLE usm_rule_action (
	action VARCHAR(4000),
	description VARCHAR(4000),
	display_name VARCHAR(255),
	exec_mode INTEGER,
	is_system INTEGER,
	options VARCHAR(4000),
	rule_action_id VARCHAR(255) NOT NULL,
	rule_id VARCHAR(255),
	status INTEGER,
	timeout INTEGER,
	type VARCHAR(255),
	PRIMARY KEY (rule_action_id)
);

CREATE TABLE usm_rule_condition (
	condition VARCHAR(4000),
	is_hidden INTEGER,
	is_system INTEGER,
	rule_condition_id VARCHAR(255) NOT NULL,
	rule_id VARCHAR(255),
	type VARCHAR(255),
	PRIMARY KEY (rule_condition_id)
);

CREATE TABLE usm_rule_event_param (
	event_param_data_type INTEGER,
	event_param_name VARCHAR(255),
	event_type_id VARCHAR(255)
);

CREATE TABLE usm_rule_event_type (
	class VARCHAR(255),
	description VARCHAR(4000),
	display_name VARCHAR(255),
	event_name VARCHAR(255),
	event_type_id VARCHAR(255) NOT NULL,
	is_system INTEGER,
	nsp_path VARCHAR(255),
	params VARCHAR(4000),
	save_level INTEGER,
	PRIMARY KEY (event_type_id)
);

CREATE TABLE usm_schema (
	error VARCHAR(255),
	message VARCHAR(4000),
	query VARCHAR(4000),
	querydb VARCHAR(255),
	schema_id INTEGER NOT NULL,
	sql VARCHAR(255),
	test VARCHAR(255),
	the VARCHAR(255),
	PRIMARY KEY (schema_id)
);

CREATE TABLE usm_schema_comp (
	schema_comp_id INTEGER NOT NULL,
	PRIMARY KEY (schema_comp_id)
);

CREATE TABLE usm_search_node (
	bucket_num VARCHAR(255),
	bucket_size INTEGER,
	criteria VARCHAR(4000),
	default_param VARCHAR(255),
	order_by VARCHAR(255),
	param_domain VARCHAR(255),
	param_parent_domain VARCHAR(255),
	parameters VARCHAR(255),
	params VARCHAR(4000),
	search_limit INTEGER,
	search_node_id VARCHAR(255) NOT NULL,
	table_name VARCHAR(4000),
	total_count INTEGER,
	PRIMARY KEY (search_node_id)
);

CREATE TABLE usm_security (
	acl_id VARCHAR(255),
	object_id VARCHAR(255),
	object_type VARCHAR(255),
	owner_check VARCHAR(255)
);

CREATE TABLE usm_service_option (
	base_option_id INTEGER,
	local_actions_only VARCHAR(255),
	local_policies_only VARCHAR(255),
	service_option_id INTEGER NOT NULL,
	top_base_option_id INTEGER,
	PRIMARY KEY (service_option_id)
);

CREATE TABLE usm_serviceconfig (
	account_id INTEGER,
	comments VARCHAR(4000),
	contract_id INTEGER,
	metric_category_id INTEGER,
	metric_instance_id INTEGER,
	partition_id INTEGER,
	requestor VARCHAR(255),
	resource_name VARCHAR(255),
	schema_id INTEGER,
	schema_instance_id INTEGER,
	sd VARCHAR(255),
	serviceconfig_id INTEGER NOT NULL,
	sla_engine_id INTEGER,
	sla_instance_id INTEGER,
	slo_instance_id INTEGER,
	status INTEGER,
	subscription_detail_id INTEGER,
	time_stamp TIMESTAMP,
	PRIMARY KEY (serviceconfig_id)
);

CREATE TABLE usm_settlement (
	account_no VARCHAR(255),
	adjustment_id INTEGER,
	amount DECIMAL(20,6),
	amount_settled DECIMAL(20,6),
	comments VARCHAR(4000),
	domain VARCHAR(255),
	enum_1 INTEGER,
	recorded_date TIMESTAMP,
	settle_account VARCHAR(255),
	settle_domain VARCHAR(255),
	settle_user VARCHAR(255),
	settled_date TIMESTAMP,
	settlement_no INTEGER NOT NULL,
	status INTEGER,
	type INTEGER,
	unsettled_date TIMESTAMP,
	PRIMARY KEY (settlement_no)
);

CREATE TABLE usm_sla_calendar (
	calendar_desc VARCHAR(255),
	calendar_id VARCHAR(255),
	calendar_name VARCHAR(255),
	calendar_type INTEGER,
	created_date TIMESTAMP,
	domain VARCHAR(255),
	last_modified_date TIMESTAMP
);

CREATE TABLE usm_sla_calendar_group (
	calendar_id VARCHAR(255),
	parent_calendar_id VARCHAR(255)
);

CREATE TABLE usm_sla_event (
	created_time TIMESTAMP,
	domain VARCHAR(255),
	end_time BIGINT,
	event_desc VARCHAR(255),
	event_duration BIGINT,
	event_id VARCHAR(255),
	event_name VARCHAR(255),
	event_pattern VARCHAR(255),
	event_time_zone VARCHAR(255),
	event_type INTEGER,
	last_modified_date TIMESTAMP,
	start_time BIGINT
);

CREATE TABLE usm_sla_instance (
	aggregation_type VARCHAR(255),
	contract VARCHAR(255),
	desc VARCHAR(255),
	description VARCHAR(4000),
	domain_category VARCHAR(255),
	flag VARCHAR(255),
	last_update VARCHAR(255),
	metric_name VARCHAR(255),
	metric_type VARCHAR(255),
	objective_statement VARCHAR(255),
	package_type VARCHAR(255),
	packageid VARCHAR(255),
	schema_id INTEGER,
	service VARCHAR(255),
	sla_instance_id INTEGER NOT NULL,
	sloid VARCHAR(255),
	sso VARCHAR(255),
	status INTEGER,
	target VARCHAR(255),
	tenant_id VARCHAR(255),
	text_3 VARCHAR(255),
	text_4 VARCHAR(255),
	text_slo VARCHAR(255),
	title VARCHAR(255),
	tracking_period VARCHAR(255),
	PRIMARY KEY (sla_instance_id)
);

CREATE TABLE usm_sla_metric_instance (
	contract_id INTEGER,
	dm_profile_id INTEGER,
	metric_instance_id INTEGER,
	sla_config_id INTEGER,
	sla_instance_id INTEGER,
	sla_metric_instance_id INTEGER NOT NULL,
	sla_metric_instance_name VARCHAR(255),
	sla_metric_instance_type VARCHAR(255),
	slo_instance_id INTEGER,
	use_calender_events VARCHAR(255),
	PRIMARY KEY (sla_metric_instance_id)
);

CREATE TABLE usm_slo_data (
	slo_instance_id INTEGER
);

CREATE TABLE usm_slo_event (
	slo_instance_id INTEGER
);

CREATE TABLE usm_slo_instance (
	sla_instance_id INTEGER,
	slo_instance_parent_id VARCHAR(255)
);

CREATE TABLE usm_slo_template (
	id INTEGER NOT NULL,
	PRIMARY KEY (id)
);

CREATE TABLE usm_slo_threshold (
	slo_instance_id INTEGER
);

CREATE TABLE usm_statement (
	account_credit_amount DECIMAL(20,6),
	account_debit_amount DECIMAL(20,6),
	account_no VARCHAR(255) NOT NULL,
	account_type INTEGER,
	comments VARCHAR(4000),
	credit_amount DECIMAL(20,6),
	debit_amount DECIMAL(20,6),
	domain VARCHAR(255),
	due_date TIMESTAMP,
	invoice_date TIMESTAMP,
	invoice_history_id INTEGER,
	invoice_loc VARCHAR(4000),
	parent_domain VARCHAR(255),
	period_from TIMESTAMP,
	period_to TIMESTAMP,
	purchase_order_no VARCHAR(255),
	statement_id INTEGER NOT NULL,
	statement_label VARCHAR(255),
	status INTEGER,
	status_reason VARCHAR(255),
	tax_amount DECIMAL(20,6),
	violations INTEGER,
	PRIMARY KEY (account_no,statement_id)
);

CREATE TABLE usm_stylesheet (
	name VARCHAR(255),
	stylesheet_id INTEGER NOT NULL,
	type VARCHAR(255),
	url VARCHAR(255),
	PRIMARY KEY (stylesheet_id)
);

CREATE TABLE usm_subscription_detail (
	account_id INTEGER,
	account_label VARCHAR(255),
	account_no VARCHAR(255),
	attr_value VARCHAR(255),
	changeto_item_id INTEGER,
	charge INTEGER,
	charge_date TIMESTAMP,
	cnt VARCHAR(255),
	code VARCHAR(255),
	domain VARCHAR(255),
	enum_1 INTEGER,
	enum_2 INTEGER,
	enum_3 INTEGER,
	enum_4 INTEGER,
	enum_5 INTEGER,
	error_code VARCHAR(255),
	error_details VARCHAR(255),
	form_elem_label VARCHAR(255),
	form_elem_name VARCHAR(255),
	form_elem_value VARCHAR(255),
	form_entity_id INTEGER,
	form_entity_name VARCHAR(255),
	form_entity_position VARCHAR(255),
	form_entity_type VARCHAR(255),
	group_id INTEGER,
	hidetime VARCHAR(255),
	id INTEGER NOT NULL,
	id_attr_value INTEGER,
	installments INTEGER,
	instance_name VARCHAR(255),
	is_visible INTEGER,
	item_id INTEGER,
	last_charge_date TIMESTAMP,
	name VARCHAR(255),
	number_of_systems VARCHAR(255),
	number_of_systems_field VARCHAR(255),
	numeric_1 DECIMAL(20,6),
	numeric_2 DECIMAL(20,6),
	offering_id INTEGER,
	parent_domain VARCHAR(255),
	physical_system_id INTEGER,
	priority INTEGER,
	rate_plan_id INTEGER,
	request_id INTEGER,
	request_type VARCHAR(255),
	reservation_id INTEGER,
	reserve_cost_quantity DECIMAL(20,6),
	sd_row INTEGER,
	selected_id_display_name VARCHAR(255),
	status INTEGER,
	stuck_status VARCHAR(255),
	subscribed_date TIMESTAMP,
	subscription_detail_id INTEGER,
	subscription_type VARCHAR(255),
	tenant_id VARCHAR(255),
	text_1 VARCHAR(255),
	text_2 VARCHAR(255),
	text_3 VARCHAR(255),
	text_4 VARCHAR(255),
	text_5 VARCHAR(255),
	text_6 VARCHAR(255),
	text_7 VARCHAR(255),
	tiered_item_id INTEGER,
	tiered_last_date TIMESTAMP,
	tracking_id VARBINARY(16),
	tracking_resource_id INTEGER,
	unsubscribed_date TIMESTAMP,
	user_name VARCHAR(255),
	vm_template_id VARCHAR(255),
	PRIMARY KEY (id)
);

CREATE TABLE usm_subscription_mgmt (
	date_1 TIMESTAMP,
	date_2 TIMESTAMP,
	date_3 TIMESTAMP,
	domain VARCHAR(255),
	enum_1 INTEGER,
	enum_2 INTEGER,
	enum_3 INTEGER,
	enum_4 INTEGER,
	enum_5 INTEGER,
	enum_6 INTEGER,
	enum_7 INTEGER,
	id INTEGER NOT NULL,
	label VARCHAR(255),
	parent_domain VARCHAR(255),
	scope VARCHAR(255),
	status INTEGER,
	status_date TIMESTAMP,
	subscription_item VARCHAR(255),
	subscription_item_id INTEGER,
	subscription_type VARCHAR(255),
	type INTEGER,
	PRIMARY KEY (id)
);

CREATE TABLE usm_system_alert (
	host_name VARCHAR(255),
	itpam VARCHAR(255),
	message VARCHAR(4000),
	message_type VARCHAR(4000),
	name VARCHAR(255),
	other_info1 VARCHAR(4000),
	other_info2 VARCHAR(4000),
	other_info3 VARCHAR(4000),
	properties VARCHAR(255),
	session_count INTEGER,
	severity VARCHAR(255),
	size INTEGER,
	source_name VARCHAR(255),
	status INTEGER,
	system_alert_id INTEGER NOT NULL,
	tenant_id VARCHAR(255),
	time_stamp TIMESTAMP,
	user_name VARCHAR(255),
	value VARCHAR(4000),
	PRIMARY KEY (system_alert_id)
);

CREATE TABLE usm_system_change (
	component_name VARCHAR(255),
	description VARCHAR(4000),
	domain VARCHAR(255),
	host VARCHAR(255),
	id VARCHAR(255) NOT NULL,
	name VARCHAR(255),
	nsp_path VARCHAR(255),
	object_id VARCHAR(255),
	timestamp TIMESTAMP,
	tran_level VARCHAR(255),
	type VARCHAR(255),
	user_id VARCHAR(255),
	PRIMARY KEY (id)
);

CREATE TABLE usm_system_change_detail (
	data_type VARCHAR(255),
	id VARCHAR(255),
	multi_value VARCHAR(255),
	name VARCHAR(255) NOT NULL,
	new_value VARCHAR(4000),
	old_value VARCHAR(4000)
);

CREATE TABLE usm_system_change_detail_ext (
	id VARCHAR(255) NOT NULL,
	PRIMARY KEY (id)
);

CREATE TABLE usm_task (
	account_id INTEGER,
	action_description VARCHAR(255),
	action_type INTEGER,
	comments VARCHAR(4000),
	contact_id INTEGER,
	contentpack VARCHAR(255),
	created_date TIMESTAMP,
	data1 VARCHAR(4000),
	data2 VARCHAR(4000),
	data3 VARCHAR(4000),
	data4 VARCHAR(4000),
	data5 VARCHAR(4000),
	day_of_month INTEGER,
	day_of_week INTEGER,
	decimal VARCHAR(255),
	delegate_id INTEGER,
	delegation_type VARCHAR(255),
	delegator_id INTEGER,
	department VARCHAR(255),
	description VARCHAR(4000),
	domain VARCHAR(255),
	dst_id INTEGER,
	email VARCHAR(255),
	end_date TIMESTAMP,
	fax VARCHAR(255),
	format VARCHAR(255),
	group_name VARCHAR(255),
	guinode_id VARCHAR(255),
	hour INTEGER,
	interval INTEGER,
	last_exec_date TIMESTAMP,
	meta_data VARCHAR(255),
	minute INTEGER,
	missed_action VARCHAR(255),
	modified_date TIMESTAMP,
	month INTEGER,
	name VARCHAR(255),
	nullable VARCHAR(255),
	num_records INTEGER,
	req_auto_delegation_id INTEGER,
	requestor VARCHAR(255),
	runtime_component_id VARCHAR(255),
	size INTEGER,
	start_date TIMESTAMP,
	status INTEGER,
	task_id VARCHAR(255) NOT NULL,
	task_to_exec VARCHAR(4000),
	telephone VARCHAR(255),
	tenant_id VARCHAR(255),
	time_zone_code VARCHAR(255),
	title VARCHAR(255),
	type VARCHAR(255),
	type_name VARCHAR(255),
	user_id VARCHAR(255),
	value VARCHAR(4000),
	year INTEGER,
	PRIMARY KEY (task_id)
);

CREATE TABLE usm_tenant_ext (
	access_depth INTEGER,
	common VARCHAR(255),
	contact_uuid VARBINARY(16),
	currency_code VARCHAR(255),
	currency_type_code VARCHAR(255),
	data1 VARCHAR(255),
	data2 VARCHAR(255),
	data3 VARCHAR(255),
	data4 VARCHAR(255),
	data5 VARCHAR(255),
	data6 VARCHAR(255),
	data7 VARCHAR(255),
	date_format VARCHAR(255),
	decimal_format VARCHAR(255),
	description VARCHAR(4000),
	domain VARCHAR(255),
	domain_type VARCHAR(255),
	email VARCHAR(255),
	federal_tax_payer_id VARCHAR(255),
	fn VARCHAR(255),
	location_uuid VARBINARY(16),
	login_domain VARCHAR(255),
	logo VARCHAR(255),
	name VARCHAR(255),
	opened_date TIMESTAMP,
	parent_tenant_id VARCHAR(255),
	path VARCHAR(255),
	role_id VARCHAR(255),
	single_account_mode INTEGER,
	sqlutil VARCHAR(255),
	state_tax_payer_id VARCHAR(255),
	status INTEGER,
	symbol VARCHAR(255),
	tax_region VARCHAR(255),
	tenant_depth INTEGER,
	tenant_id VARCHAR(255) NOT NULL,
	tenant_name VARCHAR(255),
	time_format VARCHAR(255),
	time_zone_code VARCHAR(255),
	toctext VARCHAR(255),
	tou_id INTEGER,
	ts TIMESTAMP,
	tu VARCHAR(255),
	website VARCHAR(255),
	PRIMARY KEY (tenant_id)
);

CREATE TABLE usm_tenant_ext_ldap_conf (
	tenant_id VARCHAR(255)
);

CREATE TABLE usm_toggle_fk_trigger_sp (
	id INTEGER NOT NULL,
	PRIMARY KEY (id)
);

CREATE TABLE usm_transaction (
	account VARCHAR(255),
	account_id INTEGER,
	account_label VARCHAR(255),
	account_no VARCHAR(255) NOT NULL,
	advanced_periods INTEGER,
	charge_type INTEGER,
	code VARCHAR(255),
	commit_phase INTEGER,
	cost DECIMAL(20,6),
	date_1 TIMESTAMP,
	date_2 TIMESTAMP,
	date_3 TIMESTAMP,
	description VARCHAR(4000),
	domain VARCHAR(255),
	enum_1 INTEGER,
	enum_2 INTEGER,
	enum_3 INTEGER,
	enum_4 INTEGER,
	enum_5 INTEGER,
	enum_6 INTEGER,
	enum_7 INTEGER,
	enum_8 INTEGER,
	format VARCHAR(255),
	id INTEGER NOT NULL,
	is_reverse INTEGER,
	key_code VARCHAR(255),
	label VARCHAR(255),
	num_periods INTEGER,
	num_records INTEGER,
	numeric_1 DECIMAL(20,6),
	parent_domain VARCHAR(255),
	parsedfieldorder VARCHAR(255),
	period_multiplier DECIMAL(30,15),
	period_name VARCHAR(255),
	period_type INTEGER,
	period_type_interval INTEGER,
	post_date TIMESTAMP,
	prorate_value DECIMAL(20,6),
	quantity DECIMAL(20,6),
	quantity_type INTEGER,
	reverse_tran_id INTEGER,
	sequence_no INTEGER,
	sort VARCHAR(255),
	statement_id INTEGER,
	status INTEGER,
	suspension_id INTEGER,
	suspension_instance TIMESTAMP,
	tenant_id VARCHAR(255),
	text_1 VARCHAR(255),
	text_2 VARCHAR(255),
	text_3 VARCHAR(255),
	type INTEGER,
	unit_cost DECIMAL(20,6),
	unit_cost_text VARCHAR(255),
	unit_type VARCHAR(255),
	value VARCHAR(4000),
	PRIMARY KEY (account_no,id)
);

CREATE TABLE usm_user_query_history (
	description VARCHAR(4000),
	guinode_id VARCHAR(255) NOT NULL,
	name VARCHAR(255) NOT NULL,
	shared_mode INTEGER,
	user_id VARCHAR(255) NOT NULL,
	user_query VARCHAR(4000),
	PRIMARY KEY (user_id,guinode_id,name)
);

CREATE TABLE usm_webservice_sessions (
	credentials VARCHAR(255),
	domain VARCHAR(255),
	proxy_tenant_id VARCHAR(255),
	proxy_userid VARCHAR(255),
	session_id VARCHAR(255),
	timestamp BIGINT,
	userid VARCHAR(255)
);

CREATE TABLE usp_es_servers (
	delete_flag INTEGER,
	es_servername VARCHAR(255),
	http_port VARCHAR(255),
	protocol VARCHAR(255)
);

-- Requests a user (or one of the user's groups) may see: the requester, the requested-for user and the
-- holders of pending actions.
CREATE VIEW usm_vw_request_access AS
	SELECT request_id, req_by_user_id AS user_id, CAST(NULL AS VARCHAR(255)) AS group_id FROM usm_request
	UNION SELECT request_id, req_for_user_id, CAST(NULL AS VARCHAR(255)) FROM usm_request
	UNION SELECT request_id, user_id, group_id FROM usm_request_pending_action;

-- Requests left queued (5001) or failed (5002) on the messaging path.
CREATE VIEW usm_vw_stuck_request_distinct AS
	SELECT DISTINCT CAST(request_id AS VARCHAR(30)) AS request_id FROM usm_request WHERE status IN (5001, 5002);

-- Objects a content pack brought in, through their export/import tracking ids.
CREATE VIEW usm_vw_content_pack_content AS
	SELECT t.content_pack_id, t.tenant_id, m.id, m.table_name AS type, COALESCE(r.status, a.status) AS status
	FROM usm_content_pack_tracking t JOIN usm_import_export_mapping m ON m.uuid = t.tracking_id
	LEFT JOIN usm_rule r ON m.table_name = 'usm_rule' AND r.rule_id = m.id
	LEFT JOIN usm_rule_action a ON m.table_name = 'usm_rule_action' AND a.rule_action_id = m.id;

-- Oracle's catalog view of the user's tables (SMEngine lists its result tables from it).
CREATE VIEW tabs AS SELECT table_name FROM information_schema.tables WHERE table_schema = 'PUBLIC';

-- Stored procedures
CREATE ALIAS USM_TOGGLE_FK_TRIGGER_SP FOR 'com.ca.usm.stubs.h2.H2Procedures.toggleFkTrigger';
CREATE ALIAS USM_SP_TENANT_TRIGGER_TOGGLE FOR 'com.ca.usm.stubs.h2.H2Procedures.tenantTriggerToggle';
CREATE ALIAS USM_SP_SYNC_TENANT_GRANT_ROLE FOR 'com.ca.usm.stubs.h2.H2Procedures.syncTenantGrantRole';
CREATE ALIAS USM_SP_SYSTEM_CHANGE FOR 'com.ca.usm.stubs.h2.H2Procedures.systemChange';
CREATE ALIAS USM_SP_SYSTEM_CHANGE_DETAIL FOR 'com.ca.usm.stubs.h2.H2Procedures.systemChangeDetail';

-- Users of each business unit, with an active flag (CUser.getUsers); a user with no stored role has the
-- installed default role on the service provider (CAContact.getDomainRoles).
CREATE VIEW usm_user AS
	SELECT DISTINCT c.userid, c.first_name, c.last_name, c.email_address,
		COALESCE(d.domain, (SELECT t.tenant_id FROM usm_tenant_ext t WHERE t.domain_type = 'SP')) AS domain_name,
		CASE WHEN c.inactive = 1 THEN 0 ELSE 1 END AS status
	FROM ca_contact c LEFT JOIN usm_contact_domain_role d ON d.user_id = c.userid;

-- Business units: the tenant object is written through usm_tenant_ext (Tenant.save) and read as usm_tenant.
CREATE VIEW usm_tenant AS SELECT * FROM usm_tenant_ext;
