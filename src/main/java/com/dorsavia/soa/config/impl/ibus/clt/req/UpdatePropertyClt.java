/*
 * Client request that updates one property through the update-property peer. It sends the request
 * as JSON, with the whole text passed through the password encryptor, and decodes the JSON reply
 * into an UpdatePropertyResult.
 */
package com.dorsavia.soa.config.impl.ibus.clt.req;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.dorsavia.fmk2.util.cfg.PasswordPty;
import com.dorsavia.soa.config.UpdatePropertyRequest;
import com.dorsavia.soa.config.UpdatePropertyResult;
import com.dorsavia.soa.config.impl.ibus.clt.CSClient;
import com.dorsavia.soa.config.impl.ibus.clt.CSCnxData;
import com.dorsavia.soa.impl.ibus.util.JsonClientPromise;

import java.nio.charset.StandardCharsets;

public class UpdatePropertyClt extends JsonClientPromise<CSCnxData, UpdatePropertyRequest, UpdatePropertyResult> {

    public UpdatePropertyClt(CSClient clt) {
        super(clt, UpdatePropertyResult.class);
    }

    @Override
    protected int getPeerId(CSCnxData cnx) {
        // Targets the update-property peer id, not the main service id that get-config uses.
        return cnx.updatePropertyId;
    }

    /**
     * Encrypt json payload
     * @param updatePropertyRequest request to encrypt
     * @return encrypted request
     * @throws JsonProcessingException in case json parsing throws exception
     */
    @Override
    protected byte[] serialize(UpdatePropertyRequest updatePropertyRequest) throws JsonProcessingException {
        // The parent's JSON bytes are turned back into a string so the whole payload can be passed
        // to encryptIfNeeded. UpdatePropertySrv.deserialize applies decryptIfNeeded to the text
        // before parsing.
        String plainJson = new String(super.serialize(updatePropertyRequest), StandardCharsets.UTF_8);
        return PasswordPty.encryptIfNeeded("UpdPtyRequest", plainJson).getBytes(StandardCharsets.UTF_8);
    }
}
