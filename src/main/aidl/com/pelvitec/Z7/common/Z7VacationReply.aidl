package com.pelvitec.Z7.common;

parcelable Z7VacationReply;
