package com.ixvovex.pro.license;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

import java.util.List;

/**
 * Gives the license server's view of logged-on users and the PRO license text. Only the two
 * lookups declare TimeOutException and UserException; getProLicenseInfo declares neither.
 */
public interface LicenseServerService {
	/**
	 * Returns all connected users connected to the profile that has been specified during the construction of the service.
	 * @return A list of all users connected in the specified space/profile with all connection from all clients connected the specific profile.
	 * This could mean the same client/username is duplicated in the list in case the same user has logged on through multiple different
	 * clients.
	 */
	List<ConnectedClient> getConnectedToClientProfile() throws TimeOutException, UserException;

	/**
	 * Returns the logged in users over all profiles, read directly from the license server monitor port
	 * instead of only the client specific profile.
	 *
	 * @return A list of all connected users over all profiles.
	 */
	List<ConnectedClient> getAllConnected() throws TimeOutException, UserException;

	/**
	 * @return The PRO license customer string. This is not set if the server is running on macOS.
	 */
	String getProLicenseInfo();
}
