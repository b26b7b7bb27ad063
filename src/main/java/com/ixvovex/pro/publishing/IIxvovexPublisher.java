package com.ixvovex.pro.publishing;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.publishing.IPROPublishCallback;
import com.ixvovex.pro.armi.publishing.PROPublishingInfo;
import com.ixvovex.pro.armi.storage.IFileRetriever;
import com.ixvovex.pro.data.entities.PROPublishingIxvovex;
import com.ixvovex.pro.exceptions.DaoException;

/**
 * Turns an uploaded file into a stored IXVOVEX version record and reports progress back to the
 * caller.
 */
public interface IIxvovexPublisher {
  /**
   * Publishes an uploaded IXVOVEX version.
   *
   * @param newIxvovex           The storage object that needs to be set
   * @param fileRetriever      The file retriever holding the file to process
   * @param progressReportUtil Report progress to client here
   * @return The ixvovex publishingInfo record
   */
  PROPublishingInfo publish(PROPublishingIxvovex newIxvovex, IFileRetriever fileRetriever,
                            IPROPublishCallback progressReportUtil) throws TimeOutException, UserException, DaoException;

}
