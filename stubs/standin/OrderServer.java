// Stand-in for the game's order server (a game's server, not rebuilt): takes an order and answers
// iRet 0 with the sign of its sign_info, made with MD5withRSA on a key pair made at start.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderServer implements StandInHost.Service {
    public static final String HOST = "order.example";

    private final KeyPair mKeyPair;

    public OrderServer() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        mKeyPair = generator.generateKeyPair();
    }

    public PublicKey getPublicKey() {
        return mKeyPair.getPublic();
    }

    @Override
    public String answer(Map<String, String> params) {
        try {
            String signInfo = params.get("sign_info");
            if (signInfo == null || params.get("order_id") == null) {
                return new JSONObject().put("iRet", 1).put("sMsg", "incomplete order").toString();
            }
            Signature signature = Signature.getInstance("MD5withRSA");
            signature.initSign(mKeyPair.getPrivate());
            signature.update(signInfo.getBytes(StandardCharsets.UTF_8));
            String sign = Base64.getEncoder().encodeToString(signature.sign());
            return new JSONObject().put("iRet", 0).put("sMsg", "ok")
                    .put("detail", new JSONObject().put("sign", sign)).toString();
        } catch (GeneralSecurityException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
