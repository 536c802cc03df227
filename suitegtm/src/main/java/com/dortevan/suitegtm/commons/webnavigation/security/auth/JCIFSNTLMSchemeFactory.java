/*
 * Supplies HttpClient with an NTLM authentication scheme whose handshake messages JCIFS builds.
 * NTLMScheme drives the exchange and asks the engine twice: first for a Type 1 negotiate message,
 * then, given the server's Base64 challenge, for the Type 3 reply.
 */
package com.dortevan.suitegtm.commons.webnavigation.security.auth;

import java.io.IOException;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.protocol.HttpContext;

/**
 * Fábrica do esquema de autenticação NTLM (proxy) com as mensagens NTLM
 * geradas pela biblioteca JCIFS.
 */
public class JCIFSNTLMSchemeFactory implements AuthSchemeProvider {

    @Override
    public AuthScheme create(HttpContext context) {
        // Returns a new scheme on each call, each with its own stateless engine, so concurrent
        // authentications share nothing.
        return new NTLMScheme(new JCIFSEngine());
    }

    private static final class JCIFSEngine implements NTLMEngine {

        /**
         * Capabilities requested in the Type 1 message, combined into one bitmask.
         */
        private static final int TYPE_1_FLAGS = NtlmFlags.NTLMSSP_NEGOTIATE_56 | NtlmFlags.NTLMSSP_NEGOTIATE_128
                | NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2 | NtlmFlags.NTLMSSP_NEGOTIATE_ALWAYS_SIGN
                | NtlmFlags.NTLMSSP_REQUEST_TARGET;

        @Override
        public String generateType1Msg(String domain, String workstation) throws NTLMEngineException {
            return Base64.encode(new Type1Message(TYPE_1_FLAGS, domain, workstation).toByteArray());
        }

        @Override
        public String generateType3Msg(String username, String password, String domain, String workstation,
                String challenge) throws NTLMEngineException {
            Type2Message type2Message;
            try {
                // A challenge that JCIFS cannot parse surfaces as NTLMEngineException, the checked
                // exception the interface declares.
                type2Message = new Type2Message(Base64.decode(challenge));
            } catch (IOException e) {
                throw new NTLMEngineException("Mensagem NTLM tipo 2 inválida", e);
            }
            // Echoes the challenge's flags except the two target-type bits, which are cleared
            // before the reply is built.
            int type3Flags = type2Message.getFlags()
                    & ~(NtlmFlags.NTLMSSP_TARGET_TYPE_DOMAIN | NtlmFlags.NTLMSSP_TARGET_TYPE_SERVER);
            Type3Message type3Message = new Type3Message(type2Message, password, domain, username, workstation, type3Flags);
            return Base64.encode(type3Message.toByteArray());
        }
    }
}
