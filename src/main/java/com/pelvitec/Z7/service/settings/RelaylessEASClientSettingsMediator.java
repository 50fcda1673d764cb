package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.EASClientSettingsMediator;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.ClientContext;
import com.pelvitec.setting.Z7AccountServiceMessage;
import com.pelvitec.setting.Z7ServiceState;
import com.pelvitec.setting.Z7SettingValue;
import com.pelvitec.setting.Z7SettingsMediator;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.util.Z7Result;

import java.util.List;

/*
 * EASClientSettingsMediator decorator for when we work directly against EAS servers that do not have a relay component.
 * 
 * In this case our code must pretend to be a connector, we do this by altering the message that comes in..
 */
public class RelaylessEASClientSettingsMediator extends EASClientSettingsMediator {

    public RelaylessEASClientSettingsMediator(ClientContext context, EASAccount account, Z7TransportAddress address) {
        super(context, account, address);
    }

    @Override
    protected Z7Result commitMessage(Z7AccountServiceMessage message) {
        Z7Result res;
        if (message.isResponse()) {
            Z7Logger.w("SDSettingsMediator", "Relayless mediator handling response");
            res = Z7Result.Z7_E_FAIL;
        } else {
            // Stands in for the advertisement a connector server would have sent, so the account
            // sees the message's advertisement list.
            fakeConnectorServiceAdvertisement(message);
            activateServicesLocally(message);
            addSettingsValuesToLocalSettings(message);
            res = Z7Result.Z7_OK;          
        }
        return res;
    }

    private void activateServicesLocally(Z7AccountServiceMessage message) {
        // The counter is a short, so the loop assumes no more than Short.MAX_VALUE service setups.
        for(short i = 0; i < message.getNumberOfServiceSetups(); ++i) {
            Z7ServiceState service = message.getServiceSetup(i);
            short contentId = service.getContentId();
            short state = service.getState();
            m_account.setServiceState(contentId, state);
        }
    }

    private void addSettingsValuesToLocalSettings(Z7AccountServiceMessage message) {
        // Each value goes to the mediator for its own content id, with the 0x40 flag passed as the
        // default marker.
        for(short i = 0; i < message.getNumberOfSettingValues(); ++i) {
            Z7SettingValue settingvalue = message.getSettingValue(i);
            short contentId = settingvalue.getContentId();
            Z7SettingsMediator sm = getSettingsMediator(contentId);
            sm.setLocalValue(settingvalue.getContext(),
                    settingvalue.getProperty(),
                    settingvalue.getValue(),
                    isDefault(settingvalue));
        }
    }

    // 0x40 marks a default value
    private boolean isDefault(Z7SettingValue settingvalue) {
        return (settingvalue.getFlags() & 0x40) != 0;
    }


    // put the given service advertisement in the local account, that's 
    // what we would have expected from an connector server... 
    @SuppressWarnings("unchecked")
    private void fakeConnectorServiceAdvertisement(Z7AccountServiceMessage message) {
        List serviceAdvertisement = message.getServiceAdvertisementList();
        m_account.processServiceAdvertisement(serviceAdvertisement);
    }    
}
