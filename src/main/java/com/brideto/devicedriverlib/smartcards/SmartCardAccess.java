package com.brideto.devicedriverlib.smartcards;

import app.files2.Message2;

import java.io.ByteArrayOutputStream;

public interface SmartCardAccess {

         /**
         * Gives the label of the card.
         * 
         * @return The label.
         */
        String getLabel();

        /**
         * Gives the provider of the card.
         * 
         * @return The provider name.
         */
        String getProviderName();

        /**
         * Gets the current device status and any warning or error message.
         * 
         * @return The current device status.
         */
        Message2 getDeviceStatus();

        /**
         * Reads the smart card's data.
         * 
         * @return The smart card data.
         */
       ByteArrayOutputStream readFile();


        void shutdown();

        String readCardId();


        ByteArrayOutputStream createSignature(String input, String pin);
    }
