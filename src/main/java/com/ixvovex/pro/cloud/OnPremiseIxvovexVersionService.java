/*
 * Fills the version service contract whenever the CLOUD profile is not active. Each of its four
 * methods unconditionally throws NotSupportedOnPremiseException. The exception is unchecked, so it
 * is not covered by the declared UserException or TimeOutException. Callers that catch only those
 * checked exceptions will see it escape.
 */
package com.ixvovex.pro.cloud;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.cloud.IxvovexVersion;

import java.util.List;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("!CLOUD")
public class OnPremiseIxvovexVersionService implements IIxvovexVersionService {
    @Override
    public List<IxvovexVersion> GetIxvovexVersions(PROTicket ticket) throws UserException {
        throw new NotSupportedOnPremiseException();
    }

    @Override
    public IxvovexVersion GetIxvovexVersion(PROTicket ticket, String ixvovexVersionID) throws UserException {
        throw new NotSupportedOnPremiseException();
    }

    @Override
    public void ActivateIxvovexVersion(PROTicket ticket, String ixvovexVersionID) throws UserException {
        throw new NotSupportedOnPremiseException();
    }

    @Override
    public void DeactivateIxvovexVersion(PROTicket ticket, String ixvovexVersionID) throws UserException, TimeOutException {
        throw new NotSupportedOnPremiseException();
    }
}
