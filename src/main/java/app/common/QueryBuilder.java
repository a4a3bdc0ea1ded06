/*
 * Static helpers that build server query strings by plain concatenation, with no URL encoding. Ids
 * are appended exactly as given, and a null id appears as the text null. Each result carries the
 * market type 2.
 */
package app.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class QueryBuilder {

    /**
     * additional is prepended with no separator, so it must end with & to stay a separate
     * parameter: additional "a=1&", owner o and term t give
     * a=1&opensocial_owner_id=o&sgp_term_id=t&sgp_market_type=2. A null or empty additional is
     * skipped.
     */
    public static String buildOwnerQuery(String ownerId, String termId, String additional) {
        StringBuffer sb = new StringBuffer();
        if (additional != null && additional.length() > 0) {
            sb.append(additional);
        }

        return sb.append("opensocial_owner_id=").append(ownerId).append("&").append("sgp_term_id=")
                .append(termId).append("&").append("sgp_market_type=").append("2").toString();
    }

    /**
     * A null authCode or termId leaves that key out, while registrationId is always present. Pair
     * order follows HashMap iteration and is not fixed.
     */
    public static String buildRegistrationQuery(String registId, String authCode, String termId) {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("registrationId", registId);
        paramMap.put("marketType", "2");
        if (authCode != null) {
            paramMap.put("authCode", authCode);
        }
        if (termId != null) {
            paramMap.put("termId", termId);
        }
        Iterator<Map.Entry<String, String>> itr = paramMap.entrySet().iterator();
        StringBuilder query = new StringBuilder();
        Map.Entry<String, String> pair = null;
        while (itr.hasNext()) {
            pair = itr.next();
            query.append(pair.getKey());
            query.append('=');
            query.append(pair.getValue());
            // Appending & only when another entry follows keeps the result free of a trailing
            // separator.
            if (itr.hasNext()) {
                query.append('&');
            }
        }
        return query.toString();
    }

    public static String buildOwnerTermQuery(String ownerId, String termId) {
        StringBuffer sb = new StringBuffer();
        // Unlike buildOwnerQuery, the result starts with ? so it can be appended straight onto a
        // URL path.
        sb.append("?");
        sb.append("opensocial_owner_id").append("=").append(ownerId).append("&").append("sgp_term_id")
                .append("=").append(termId).append("&").append("sgp_market_type=").append("2");
        return sb.toString();
    }
}
