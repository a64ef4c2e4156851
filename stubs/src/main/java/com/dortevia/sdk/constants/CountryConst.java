// Stand-in for the host SDK's country constants (the Dranovan server is not here): a handful of countries.
package com.dortevia.sdk.constants;

public enum CountryConst {
    US(1, "United States"),
    CA(2, "Canada"),
    MX(3, "Mexico"),
    GB(4, "United Kingdom"),
    AU(5, "Australia");

    private final int id;
    private final String name;

    CountryConst(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Returns null for an unknown id. */
    public static CountryConst getConstant(int id) {
        for (CountryConst country : values()) {
            if (country.id == id) {
                return country;
            }
        }
        return null;
    }
}
