/*
 * Re-exports constant holders from other packages as empty nested subtypes, so code can reach
 * their inherited constants through this one class; it adds a single client error code of its own.
 */
package com.pelvitec.Z7.common;

import com.pelvitec.setting.Z7SettingConstants;

public class Z7ExtConstants {

	public class Z7Constants extends com.pelvitec.app.Z7Constants {

	}

	public class Z7IMConstants extends com.pelvitec.im.Z7IMConstants {

	}
	
	public class Z7SyncCommon extends com.pelvitec.sync.Z7SyncCommon {

	}

	public interface Z7MailConstants extends com.pelvitec.sync.Z7MailConstants {

	}

	public interface Z7TransportConstants extends com.pelvitec.transport.Z7TransportConstants {

	}

	public interface Z7SettingsConstants extends Z7SettingConstants {

	}


    // Error Code
    public static final int Z7_CLIENT_ERROR_SIM_REQUIRED = -100;
}
