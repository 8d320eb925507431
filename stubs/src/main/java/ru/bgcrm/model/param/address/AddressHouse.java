// Stand-in for the host: a house of an address, number and fraction.
package ru.bgcrm.model.param.address;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddressHouse {
    private static final Pattern HOUSE = Pattern.compile("^\\s*(\\d+)\\s*(.*?)\\s*$");

    private int house;
    private String frac = "";

    /** "12/3" gives house 12 and fraction "/3"; text without a leading number gives house 0. */
    public AddressHouse withHouseAndFrac(String houseAndFrac) {
        Matcher m = HOUSE.matcher(houseAndFrac == null ? "" : houseAndFrac);
        if (m.matches()) {
            house = Integer.parseInt(m.group(1));
            frac = m.group(2);
        } else {
            house = 0;
            frac = houseAndFrac == null ? "" : houseAndFrac.trim();
        }
        return this;
    }

    public int getHouse() {
        return house;
    }

    public String getFrac() {
        return frac;
    }
}
