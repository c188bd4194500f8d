/*
 * Handles a binary login request that carries two flags, a process id, a login and a
 * length-prefixed secret. If the secret is a token, it is checked and renewed through
 * OnAuthWithTokenBin.checkAndRenewToken and answered at once. If it is a password, it is decrypted
 * with the server key management and decoded as UTF-8. All permission groups are then loaded and
 * the password is checked by the UserAuthService. On success the session receives the user's auth
 * info and a fresh token, unless onlyCheck asks for verification only. Responses are written as
 * JSON, and only credential-check failures are serialized back to the client.
 */
package com.dorsavia.soa.impl.ibus.srv.event;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.io.BAIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.CredentialsCheckException;
import com.dorsavia.soa.auth.user.PermAPI;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.impl.ibus.AuthToken;
import com.dorsavia.soa.impl.ibus.UserAuthResponse;
import com.dorsavia.soa.impl.ibus.srv.ClientAuthInfo;
import com.dorsavia.soa.impl.ibus.srv.SOABus;
import com.dorsavia.soa.impl.ibus.srv.SOASession;
import com.dorsavia.soa.impl.ibus.util.AbstractBinRequestHandler;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.SharedTimeProvider;
import com.dorsavia.util.TimeProvider;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AccessControlException;
import java.util.Arrays;

public class OnAuthWithPassBin extends AbstractBinRequestHandler<UserAuthResponse> { 
	private static final Log log = Logging.get(OnAuthWithPassBin.class);
	private static final ObjectWriter WRITER = JsonUtils.MAPPER.writerFor(UserAuthResponse.class);
	private final SOABus soa;
	
	public OnAuthWithPassBin(SOABus soa) {
		super(soa.getAdminBin());
		
		this.soa = soa;
	}

	@Override
	protected Promise<UserAuthResponse> handle(int rid, int peer, byte[] buf, int off, int len)
	{
		// pos is a one-element cursor that every read below advances, so the fields must be read
		// in exactly this wire order.
		int [] pos = {off};
		boolean onlyCheck = BAIO.readBoolean(buf, pos);
		boolean isToken = BAIO.readBoolean(buf, pos);
		String processId = BAIO.readWord(buf, pos);
		String login = BAIO.readWord(buf, pos); 
		byte[] pass = BAUtil.readByteArray(buf, pos);
		
		PermAPI perm = soa.getPermAPI();
		
		if (log.isDebugEnabled()) {
			log.debug("Verifying %s from process %s / login %s", isToken ? "token":"password", processId, login);
		}
		
		SOASession session = soa.getSession(peer);
		if (isToken) {
			// The token was issued for the login of a password authentication; it proves no other login.
			AuthToken authToken = soa.getAuthToken(session.getProcessId());
			// A missing stored token passes this test but still fails inside checkAndRenewToken
			// with the same AccessControlException.
			if (authToken != null && !login.equals(authToken.getLogin())) {
				throw new AccessControlException("Invalid token from " + processId);
			}
			// In this branch pass holds the token text, converted with the platform default
			// charset; true makes the renewed token expire tokenMaxAge after now instead of using
			// 0.
			String newToken = OnAuthWithTokenBin.checkAndRenewToken(soa, peer, processId, new String(pass), true);
			session.setAuthInfo(new ClientAuthInfo(perm.getUser(login, true)));
			
			return Promise.resolvedPromise(new UserAuthResponse(newToken, perm.getUser(login).getUser()));
		}

		// A failed decryption is always logged; when key management is disabled, pass keeps the
		// bytes as received.
		try {
			pass = decrypt(pass);
		} catch (Exception e) {
			log.error (e, e);
			// A server without a key pair gets the password in clear.
			if (soa.getServer().getKeyMgmt().isEnabled())
				throw new IllegalStateException("Cannot decrypt password", e);
		}
		
		// the decoder's backing array may be longer than the decoded text
		CharBuffer decoded = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(pass));
		char [] finalPass = Arrays.copyOf(decoded.array(), decoded.limit());
		// Both intermediate buffers are zeroed once finalPass holds the decoded characters.
		Arrays.fill(decoded.array(), (char) 0);
		Arrays.fill(pass, (byte) 0);
		
		// The steps run in order: load all permission groups, obtain the UserAuthService, check
		// the password, then build the response.
		return 
			perm.loadAllGroups().thenCompose(ignored -> soa.getContext().queryService(UserAuthService.class))
			.thenCompose(authService -> {
				Promise<User> user = authService.checkPassword(login, new String(finalPass)); 
				// finalPass is wiped as soon as checkPassword has been called, before its promise
				// settles.
				Arrays.fill(finalPass, (char) 0);
				return user;
			})
			.thenApply(user -> {
				// With onlyCheck the session is left unchanged and the response carries an empty
				// token.
				if (onlyCheck) {
					return new UserAuthResponse("", user);
				}
	
				
				// The auth info uses the login of the user returned by the check, not the login
				// field as sent.
				session.setAuthInfo(new ClientAuthInfo(perm.getUser(user.getLogin(), true)));
				TimeProvider time = SharedTimeProvider.get(soa.getContext().getAppContext());
				// For example, now 1,000,000 ms with a max age of 3,600,000 ms gives an expiry of
				// 4,600,000.
				long expiry = time.currentTimeMillis() + soa.getTokenMaxAge();
				String token = soa.generateAuthToken(processId, null, expiry, user.getLogin());
				return new UserAuthResponse(token, user);
			});
		
	}
	
	private byte[] decrypt(byte[] pass) throws Exception
	{
		return soa.getServer().getKeyMgmt().decryptFromRemote(pass);
	}

	@Override
	protected boolean canSerializeException(Throwable t) {
		// Unwrapping to the original cause lets a CredentialsCheckException wrapped by the promise
		// chain still be sent to the client.
		return ExceptionUtils.getOriginalCause(t) instanceof CredentialsCheckException;
	}

	@Override
	protected byte[] serializeResponse(UserAuthResponse resp) throws Exception {
		return WRITER.writeValueAsBytes(resp);
	}
}
