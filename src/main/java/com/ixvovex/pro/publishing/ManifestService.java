/*
 * Loads a JSON manifest with Gson and accepts it only if it can be read and its architecture fits
 * the operating system of the running host. After that it fills a default runtime and client
 * runtime where the manifest leaves them null. readAndValidateManifest runs these steps in that
 * order, so the defaults are applied only to manifests that passed both checks.
 */
package com.ixvovex.pro.publishing;

import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.data.i18n.IMessageSupport;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.ServiceException;
import com.google.gson.Gson;

import jakarta.inject.Inject;

import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class ManifestService {

  @InjectLogger private Logger logger;
  @Inject private IMessageSupport messageSource;

  /**
   * Both failures use the PUBAIMERR code and differ only in their message: one for an unreadable
   * manifest, one for an architecture mismatch.
   */
  Manifest readAndValidateManifest(String manifestFile) throws ServiceException {
    Manifest manifest = readManifest(manifestFile);

    if (manifest == null) {
      throw new ServiceException(MessageSupport.Message.PROMSG_PROP_PUBAIMERR.getCode(), messageSource.getMessage(MessageSupport.Message.PROMSG_PROP_PUBMANIFERR));
    }
    if (!isManifestValidForCurrentHost(manifest)) {
      throw new ServiceException(MessageSupport.Message.PROMSG_PROP_PUBAIMERR.getCode(), messageSource.getMessage(MessageSupport.Message.PROMSG_PROP_PUBMANIF_ARCH));
    }

    decorateWithRuntime(manifest);
    decorateWithClientRuntime(manifest);

    return manifest;
  }

  /**
   * Only a null runtime is replaced, so an empty string in the JSON is kept. On a host that is
   * neither Windows nor Linux, the default stays "".
   */
  void decorateWithRuntime(Manifest manifest) {
    if (manifest.runtime == null) {
      String runtime = "";

      if (SystemUtils.IS_OS_WINDOWS) {
        runtime = "vc120";
      }

      if (SystemUtils.IS_OS_LINUX) {
        runtime = "gcc49";
      }

      logger.debug("Runtime is empty, setting to default value {}", runtime);
      manifest.runtime = runtime;
    }
  }

  /**
   * The default client runtime is "vc120" whatever the host operating system is.
   */
  void decorateWithClientRuntime(Manifest manifest) {
    if (manifest.clientRuntime == null) {
      String runtime = "vc120";

      logger.debug("clientRuntime is empty, setting to default value {}", runtime);
      manifest.clientRuntime = runtime;
    }
  }

  /**
   * An IOException, including a missing file, is logged and turned into null, and the caller
   * treats null as an unreadable manifest.
   */
  Manifest readManifest(String manifestFile) {
    try (FileReader fr = new FileReader(manifestFile)) {
      return new Gson().fromJson(fr, Manifest.class);
    } catch (IOException e) {
      logger.error("Could not read manifest file " + manifestFile, e);
      return null;
    }
  }

  /**
   * The only accepted pairs are linux64 on Linux and x64 or x86 on Windows. For example, "linux64"
   * on a Windows host returns false.
   */
  boolean isManifestValidForCurrentHost(Manifest manifest) {
    if (manifest.architecture.equals("linux64") && SystemUtils.IS_OS_LINUX) {
      return true;
    }
    if (manifest.architecture.equals("x64") && SystemUtils.IS_OS_WINDOWS) {
      return true;
    }
    if (manifest.architecture.equals("x86") && SystemUtils.IS_OS_WINDOWS) {
      return true;
    }
    return false;
  }

  /**
   * Gson fills these fields by name, so the JSON keys must match them exactly. A key that is
   * absent leaves its field null.
   */
  static class Manifest {
    String id;
    String description;
    String architecture;
    String client;
    String runtime;
    String clientRuntime;
  }

}
