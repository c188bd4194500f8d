/*
 * Changes a user's password from a binary request that holds a login and two length-prefixed
 * encrypted passwords, old first, then new. Both are decrypted with the server key management
 * before any asynchronous step. Then all permission groups are loaded, the UserAuthService is
 * obtained and updatePassword is called with the credentials. The resulting User is written back
 * as JSON.
 */
package com.dorsavia.soa.impl.ibus.srv.event;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.io.BAIO;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.impl.UserCredentialsImpl;
import com.dorsavia.soa.impl.ibus.srv.SOABus;
import com.dorsavia.soa.impl.ibus.util.AbstractBinRequestHandler;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;

public class OnUpdatePassBin extends AbstractBinRequestHandler<User>
{
	private static final ObjectWriter WRITER = JsonUtils.MAPPER.writerFor(User.class);
	
	private final SOABus soa;
	
	public OnUpdatePassBin(SOABus soaBus)
	{
		super(soaBus.getAdminBin());
		this.soa = soaBus;
	}

	@Override
	protected Promise<User> handle(int rid, int peer, byte[] buf, int off, int len) throws Exception
	{
		int [] pos = {off};
		String login = BAIO.readWord(buf, pos);
		
		// The old password must be read before the new one because both reads advance pos; unlike
		// the login handler, a decryption failure here always fails the request.
		byte [] oldPassword = decrypt(BAUtil.readByteArray(buf, pos));
		byte [] newPassword = decrypt(BAUtil.readByteArray(buf, pos));
		
		return 
			soa.getPermAPI().loadAllGroups().thenCompose(ignored -> soa.getContext().queryService(UserAuthService.class))
			.thenCompose(authService -> {
				// Decrypted bytes become strings with the platform default charset, and the
				// constructor takes the new password before the old one.
				UserCredentialsImpl userCreds = new UserCredentialsImpl(login, new String(newPassword), new String (oldPassword)); 
				return authService.updatePassword(userCreds);
			});
	}

	private byte[] decrypt(byte[] pass) throws Exception
	{
		return soa.getServer().getKeyMgmt().decryptFromRemote(pass);
	}

	@Override
	protected byte[] serializeResponse(User user) throws Exception
	{
		return WRITER.writeValueAsBytes(user);
	}
}
