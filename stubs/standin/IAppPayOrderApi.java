// Stand-in for iAppPay's order API (a billing service, not rebuilt): takes transdata, sign and
// signtype=RSA, checks the sign with the order server's public key, and answers code=0 with a new
// transid, or a nonzero code with errmsg.
package standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

public class IAppPayOrderApi implements StandInHost.Service {
    public static final String HOST = "ipay.iapppay.com";

    private final PublicKey mOrderServerKey;

    public IAppPayOrderApi(PublicKey orderServerKey) {
        mOrderServerKey = orderServerKey;
    }

    @Override
    public String answer(Map<String, String> params) {
        String transdata = params.get("transdata");
        String sign = params.get("sign");
        boolean valid = false;
        if (transdata != null && sign != null && "RSA".equals(params.get("signtype"))) {
            try {
                Signature signature = Signature.getInstance("MD5withRSA");
                signature.initVerify(mOrderServerKey);
                signature.update(transdata.getBytes(StandardCharsets.UTF_8));
                valid = signature.verify(Base64.getDecoder().decode(sign));
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                valid = false;
            }
        }
        if (!valid) {
            return "code=1&errmsg=" + URLEncoder.encode("bad sign", StandardCharsets.UTF_8);
        }
        String transid = UUID.randomUUID().toString().replace("-", "");
        return "code=0&transdata=" + URLEncoder.encode("{\"transid\":\"" + transid + "\"}", StandardCharsets.UTF_8);
    }
}
