package com.ca.usm.base.entity;

/**
 * Highest Level Entity that all other expands
 */
public class BaseEntity {
}
