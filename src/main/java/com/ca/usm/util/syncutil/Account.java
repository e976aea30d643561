package com.ca.usm.util.syncutil;

public class Account {

}
