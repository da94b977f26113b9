/*
 * CJException subtype that AlarmManager throws when list or detail output is requested without a
 * range context.
 */
package com.callazo.green.web.portable.alarms;

import com.callazo.green.common.CJException;

class InvalidAlarmManagerException extends CJException {
	InvalidAlarmManagerException(final String s) {
		super(s);
	}

	InvalidAlarmManagerException(final String s, final Throwable t) {
		super(s, t);
	}
}
