package com.ixvovex.pro.job.command;

import com.ixvovex.pro.common.TokenGenerator;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.service.user.UserService;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class UserTokenUpdater implements IUserTokenUpdater
{

    private static final Logger logger = LoggerFactory.getLogger(UserTokenUpdater.class);

    @Inject
    UserService userService;

    /**
     * Make sure user has a token before starting a session. New transaction, so that token
     * is written even if the session is not actually started.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public PROAuthenticationUser updateToken(PROAuthenticationUser user)
    {

        // A token is created only when tokens are disabled; an enabled user keeps the existing
        // token unchanged.
        if (!user.isTokenEnabled())
        {
            logger.info("Generating (rn) 1st token for user {} in environment '{}'", user.getLogin(), user.getEnv());
            user.setToken(TokenGenerator.nextToken());
            user.setTokenEnabled(true);
            // The stored user returned by the service replaces the caller's instance, so callers
            // must use the return value.
            return userService.updateUser(user);
        } else
        {
            return user;
        }
    }
}
