/*
 * Holds one metric result row: account number, service code, rbulk id and value, each set once by
 * the constructor.
 */
package com.ca.usm.dataprocessor.SMEngine;

class MrResult{
    String account_no;
    int service_code;
    int rbulk_id;
    double value;

    MrResult (String account_no, int service_code, int rb_id, double value) {
        this.account_no = account_no;
        this.service_code = service_code;
        this.value = value;
        this.rbulk_id = rb_id;
    }
}
