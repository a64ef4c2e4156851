// Stand-in for the host SDK's UtilCurrency (the Dranovan server is not here): the home currency code comes
// from the system property dranovan.homeCurrency, USD when unset.
package com.evnt.common.util;

public class UtilCurrency {
    public static Currency getHomeCurrency() {
        return new Currency(System.getProperty("dranovan.homeCurrency", "USD"));
    }

    public static class Currency {
        private final String code;

        public Currency(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
