// Stand-in for the HTTP DNS service that com.velmenex.httpdns.HttpDns asks: answers a name (dn)
// with its addresses separated by ';', from a table that the run gives it, or "" for a name it
// doesn't hold.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpDnsServer implements StandInHost.Service {
    public static final String HOST = "httpdns.example";

    private final Map<String, String> mTable = new ConcurrentHashMap<String, String>();

    public HttpDnsServer put(String name, String... addresses) {
        mTable.put(name, String.join(";", addresses));
        return this;
    }

    @Override
    public String answer(Map<String, String> params) {
        String addresses = mTable.get(String.valueOf(params.get("dn")));
        return addresses == null ? "" : addresses;
    }
}
