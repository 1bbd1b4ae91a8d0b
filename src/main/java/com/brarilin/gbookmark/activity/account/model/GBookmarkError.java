/*
 * Failure kinds from login; no_error means none is pending.
 */
package com.brarilin.gbookmark.activity.account.model;

public enum GBookmarkError
{
	no_error,
	google_reject_certification,
	google_unknown,
	authorized_error,
	network_error,
	disk_error,
	unknown_error
}
