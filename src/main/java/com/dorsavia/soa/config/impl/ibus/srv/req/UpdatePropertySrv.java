/*
 * Server handler for update-property requests. It applies PasswordPty.decryptIfNeeded to the
 * payload text, lets the parent parse the result as JSON into an UpdatePropertyRequest, and passes
 * the request straight to the config service.
 */
package com.dorsavia.soa.config.impl.ibus.srv.req;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.cfg.PasswordPty;
import com.dorsavia.soa.SessionContext;
import com.dorsavia.soa.config.ConfigService;
import com.dorsavia.soa.config.UpdatePropertyRequest;
import com.dorsavia.soa.config.UpdatePropertyResult;
import com.dorsavia.soa.config.impl.ibus.CSConst;
import com.dorsavia.soa.config.impl.ibus.srv.CSFrontEnd;
import com.dorsavia.soa.impl.ibus.util.JsonServerPromise;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class UpdatePropertySrv extends JsonServerPromise<ConfigService, UpdatePropertyRequest, UpdatePropertyResult> {

    public UpdatePropertySrv(CSFrontEnd fe, ConfigService service) {
        super(fe, service, CSConst.REQ_UPDATE_PROPERTY, UpdatePropertyRequest.class);
    }

    @Override
    protected Promise<UpdatePropertyResult> handle(SessionContext sessionContext, UpdatePropertyRequest updatePropertyRequest) {
        // The service's promise is returned directly, so its result or failure becomes the reply.
        return service.updateProperty(updatePropertyRequest);
    }

    /**
     * Decrypt json payload
     * @param data req encrypted data
     * @param offset json offset
     * @param length json length
     * @return decrypted UpdatePropertyRequest
     * @throws IOException in case json parsing throws exception
     */
    @Override
    protected UpdatePropertyRequest deserialize(byte[] data, int offset, int length) throws IOException {
        String encryptedJson = new String(data, offset, length, StandardCharsets.UTF_8);
        // Counterpart of the client's encryptIfNeeded, applied to the whole JSON text rather than
        // to single fields.
        byte[] decryptedJson = PasswordPty.decryptIfNeeded("UpdatePropertySrv", encryptedJson)
                                            .getBytes(StandardCharsets.UTF_8);
        // The decrypted text is a new byte array, so the parent parses it from offset 0 over its
        // full length instead of using the original offset and length.
        return super.deserialize(decryptedJson, 0, decryptedJson.length);
    }
}
