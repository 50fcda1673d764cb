/*
 * Holds one out-of-office reply setting (a state, a contacts-only flag, a timer flag, start and
 * end times and the message) and moves it through a Parcel; the two flags are kept as ints, 1 for
 * true and 0 for false.
 */
package com.pelvitec.Z7.common;

import android.os.Parcel;
import android.os.Parcelable;

public class Z7VacationReply implements Parcelable{
	
	public static final Parcelable.Creator<Z7VacationReply> CREATOR = new Parcelable.Creator<Z7VacationReply>() {
		
		public Z7VacationReply[] newArray(int size) {
			return new Z7VacationReply[size];
		}
		
		public Z7VacationReply createFromParcel(Parcel source) {
			 // Java evaluates arguments left to right, so the reads follow writeToParcel's order
			 // of int, int, int, long, long, String; any flag value other than 1 comes back false.
			 return new Z7VacationReply(source.readInt(),source.readInt()==1,source.readInt()==1,source.readLong(),source.readLong(),source.readString());
		}
	};
	
	public int state 					 = 0;
	public int isOnlyRepliedToContacts 	 = 0;
	public int isTimerEnabled            = 0;
	public long startTime 				 = 0;
	public long endTime  				 = 0;
	public String replyMessage;
	
	public Z7VacationReply(int state, boolean isOnlyRepliedToContacts, boolean isTimerEnabled, long startTime, long endTime, String replyMessage) {
		this.state = state;
		this.isOnlyRepliedToContacts = isOnlyRepliedToContacts? 1:0;
		this.isTimerEnabled = isTimerEnabled? 1:0;
		this.startTime = startTime;
		this.endTime = endTime;
		this.replyMessage = replyMessage;
	} 

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.state);	
		dest.writeInt(this.isOnlyRepliedToContacts);
		dest.writeInt(this.isTimerEnabled);
		dest.writeLong(this.startTime);
		dest.writeLong(this.endTime);
		dest.writeString(this.replyMessage);
		
	}

}
