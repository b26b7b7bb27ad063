/*
 * Checks or sets a user's logon token and returns the user to use.
 */
package com.ixvovex.pro.job.command;

import com.ixvovex.pro.data.entities.PROAuthenticationUser;

public interface IUserTokenUpdater
{
    PROAuthenticationUser updateToken(PROAuthenticationUser user);
}
