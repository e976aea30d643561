/*
 * Enum with three constants, OFFERING, SOG and SOE, and no members.
 */
package com.ca.usm.soap.axisInterfaces;

public enum L10nObjectType {
    OFFERING,
    SOG,
    SOE
}
