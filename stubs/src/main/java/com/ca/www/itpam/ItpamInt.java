// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class ItpamInt extends ItpamValue {
}
