// Stand-in for the BI (report server) SDK: a user vouched for by this application (trusted sign-on).
package com.crystaldecisions.sdk.framework;

public interface ITrustedPrincipal {
}
