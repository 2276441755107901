/*
 * Command-line check that asks AirServer to add 500 to dedicated account 1 for the MSISDN given as
 * the first argument, with an expiry 5000 days from now, and prints the boolean result. The
 * argument "who" instead prints a fixed line and exits.
 */
package com.taldaro.luckydip;

import com.taldaro.billing.AirServer;

import java.util.Calendar;
import java.util.Date;

public class Test
{

    public static void main(String[] args)
    {

        if (args[0].equals("who")) {
            System.out.println("alice: 242000000001");
            return;
        }
        Calendar calNow = Calendar.getInstance();
        calNow.add(Calendar.DAY_OF_MONTH, 5000);
        Date expiryDate = calNow.getTime();
        AirServer air = new AirServer();
        int dedicatedAccountId = 1;
        int amount = 500;
        String msisdn = args[0];
        boolean resp = false;
        try {
            resp = air.addBonusToDedicatedAccount(msisdn, dedicatedAccountId,
                    amount, expiryDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("resp:  [" + resp + "] ");
    }
}
