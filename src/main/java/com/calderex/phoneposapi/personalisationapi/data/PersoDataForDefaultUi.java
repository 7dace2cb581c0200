package com.calderex.phoneposapi.personalisationapi.data;

import com.calderex.phoneposapi.personalisationapi.constants.PersonalisationAction;

/**
 * Data holder for the default UI flow.
 * @see PersoBaseDataProvider.
 */
public class PersoDataForDefaultUi extends PersoBaseDataProvider {
    @Override
    public PersonalisationAction provideAction() {
        return PersonalisationAction.DEFAULT;
    }

    /**
     * The default UI flow sends no payload, so this returns null, not a JSON string.
     */
    @Override
    public String provideData() {
        return null;
    }
}
