/*
 * Builds the body of a settings request from an EasSettings, using Serializer to open and close
 * tags. serialize chooses the content by operation mode. The initial get sends device information,
 * a get asks for user information and the vacation reply according to content bits, and a set
 * writes a vacation reply. Every start is matched by an end before done, then toByteArray returns
 * the bytes.
 */
package com.pelvitec.eas.protocol.parser;

import com.pelvitec.eas.protocol.entity.settings.DeviceInformation;
import com.pelvitec.eas.protocol.entity.settings.EasSettings;
import com.pelvitec.eas.protocol.entity.settings.OofMessage;
import com.pelvitec.eas.protocol.entity.settings.VacationReply;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class EasSettingsSerializer {
	public static byte[] serialize(EasSettings settings) throws IOException {
		Serializer s = new Serializer();

		EasSettings.SettingOperationMode operMode = settings.getOperationMode();
		// Switching on a null mode throws NullPointerException. SETTING_SET and any other
		// unmatched mode share the last branch.
		switch(operMode){
			case SETTING_INIT_GET:
				s.start(1157); // Settings

				DeviceInformation devInfo = settings.getDeviceInformation();
				if(devInfo != null){
					writeDeviceInformation(s, devInfo);
				}
				s.end().done();
				break;

			case SETTING_GET:
				s.start(1157);
				int operContent = settings.getOperationContent();
				// bit 2: get user information
				if((operContent&2) != 0){
					s.start(1181); // UserInformation
					s.start(1159).end(); // Get
					s.end();
				}

				// bit 1: get vacation reply
				if((operContent&1) != 0){
					s.start(1161); // Oof
					s.start(1159);
                    s.data(1171, "Text"); // BodyType
					s.end();
					s.end();
				}
				s.end().done();
				break;

			case SETTING_SET:
			default:
				s.start(1157);
				operContent = settings.getOperationContent();
				// bit 1: set vacation reply
				if((operContent&1) != 0){
					VacationReply vacationReply = settings.getVacationReply();
					if(vacationReply != null){
						writeVacationReply(s, vacationReply);
					}
				}
				s.end().done();
				break;
		}
		return s.toByteArray();
	}

	private static void writeDeviceInformation(Serializer s, DeviceInformation devInfo) throws IOException{
		s.start(1174); // DeviceInformation
		s.start(1160); // Set
		// Each field is written only when its getter is non-null, so unset properties are left
		// out.
		if(devInfo.getModel() != null)
			s.data(1175, devInfo.getModel());
		if(devInfo.getImei() != null)
			s.data(1176, devInfo.getImei());
		if(devInfo.getFriendlyName() != null)
			s.data(1177, devInfo.getFriendlyName());
		if(devInfo.getOs() != null)
			s.data(1178, devInfo.getOs());
		if(devInfo.getOsLanguage() != null)
			s.data(1179, devInfo.getOsLanguage());
		if(devInfo.getPhoneNumber() != null)
			s.data(1180, devInfo.getPhoneNumber());
		s.end();
		s.end();
	}

	private static void writeVacationReply(Serializer s, VacationReply vacationReply)
			throws IOException{
		s.start(1161); // Oof
		s.start(1160); // Set
		int state = vacationReply.getState();
		s.data(1162, state); // OofState
		// For state 0 only OofState is written, and Set and Oof are closed early; no times or
		// messages follow.
		if(state == 0){
			s.end();
			s.end();
			return ;
		}

		// state 2: scheduled, send start and end time
		if(state == 2){

			// Times are formatted in GMT so that the literal Z suffix is correct. A state other
			// than 0 and 2, such as 1, skips this block but still sends the messages.
			SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			sdf.setTimeZone( TimeZone.getTimeZone( "GMT" ));
			String startTime = sdf.format(new Date(vacationReply.getStartTime()));
			String endTime = sdf.format(new Date(vacationReply.getEndTime()));
			s.data(1163, startTime);
			s.data(1164, endTime);
		}

		// 1165: OofMessage, 1166/1167/1168: applies to internal / external known / external unknown,
		// 1169: Enabled, 1170: ReplyMessage, 1171: BodyType
		OofMessage oofMessage = vacationReply.getMsgAppliesToExternalUnknown();
		// An enabled external-unknown message is sent with the same text to all three audiences,
		// each marked enabled.
		if(oofMessage != null && oofMessage.isEnabled()){
            s.start(1165);
            s.tag(1166);
			s.data(1169, "1");
			s.data(1170, oofMessage.getRelyMessage());
			s.data(1171, "Text");
			s.end();

            s.start(1165);
            s.tag(1167);
			s.data(1169, "1");
			s.data(1170, oofMessage.getRelyMessage());
			s.data(1171, "Text");
			s.end();

            s.start(1165);
            s.tag(1168);
			s.data(1169, "1");
			s.data(1170, oofMessage.getRelyMessage());
			s.data(1171, "Text");
			s.end();
		}else{
			// Otherwise only the internal audience is enabled, with its text or an empty string.
			// Both external audiences are sent disabled and without text.
			OofMessage internalMessage = vacationReply.getMsgAppliesToInternal();
			String message = internalMessage != null ? internalMessage.getRelyMessage() : null;
			if(message == null){
				message = "";
			}
            s.start(1165);
            s.tag(1166);
			s.data(1169, "1");
			s.data(1170, message);
			s.data(1171, "Text");
			s.end();

            s.start(1165);
            s.tag(1167);
			s.data(1169, "0");
			s.end();

            s.start(1165);
            s.tag(1168);
			s.data(1169, "0");
			s.end();
		}

		s.end();
		s.end();
	}
}
