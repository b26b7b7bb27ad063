/*
 * Manages server configuration when the CLOUD profile is off: directory credentials, job retention
 * time, UI customization, tunnel definitions with group@environment access checks, and queue
 * priority rules. Most methods validate their input and then delegate persistence to
 * ConfigurationService. Customization images take a longer path: download to a temp file, check
 * with ImageIO against per-type pixel bounds, store under the master ticket, and only then replace
 * the old reference and save the config. Queue priorities are converted between the QueuePriority
 * transport object and the PROPriorityRule entity around each DAO call.
 */
package com.ixvovex.pro.configuration;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.configuration.AdSettings;
import com.ixvovex.pro.armi.configuration.CustomizationConfig;
import com.ixvovex.pro.armi.configuration.CustomizationProfile;
import com.ixvovex.pro.armi.configuration.IPRangeConfig;
import com.ixvovex.pro.armi.configuration.QueuePriority;
import com.ixvovex.pro.armi.configuration.TunnelConfig;
import com.ixvovex.pro.armi.configuration.UpdatedCustomizationConfig;
import com.ixvovex.pro.armi.storage.IFileRetriever;
import com.ixvovex.pro.authentication.IAuthenticationService;
import com.ixvovex.pro.authentication.data.AuthData;
import com.ixvovex.pro.common.TicketSupport;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.dao.impl.PROPriorityRuleDao;
import com.ixvovex.pro.data.entities.PROPriorityRule;
import com.ixvovex.pro.data.entities.SessionResource;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ExpectedUserException;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.service.config.ConfigurationService;
import com.ixvovex.pro.storage.IStorageService;
import com.ixvovex.pro.storage.retriever.FileRetrieverHelper;

import jakarta.inject.Inject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import lombok.AllArgsConstructor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring only creates this bean when the CLOUD profile is not active.
 */
@Component
@Profile("!CLOUD")
public class ConfigurationManagerImpl extends LifecycleBeanWithMessageSupport implements ConfigurationManager
{
	@Inject
	private ConfigurationService configurationService;

	@Inject
	private FileRetrieverHelper fileRetrieverHelper;

	@Inject
	private IStorageService storageService;

	@Inject
	private TicketSupport ticketSupport;

	@Inject
	private TunnelConfigValidator tunnelConfigValidator;

	@Inject
	private IAuthenticationService authenticationService;
	
	@Inject
	private PROPriorityRuleDao priorityRuleDao;
	
	/**
	 * Indices into the two-element result of splitting a lowercased "group@environment" pair on
	 * the separator.
	 */
	private static final int GROUP_NAME_INDEX = 0;
	private static final int ENVIRONMENT_NAME_INDEX = 1;
	
	/**
	 * Tunnel userGroups is a semicolon-separated list of group@environment pairs, and ".*" on
	 * either side acts as a wildcard.
	 */
	private static final String AUTH_PAIR_SEPARATOR = ";";
	private static final String GROUP_ENV_SEPARATOR = "@";
	private static final String ALLOW_ALL = ".*";
	/**
	 * Numeric error codes carried by the ServiceException thrown from getTunnelDestination.
	 */
	private static final int TUNNEL_NOT_FOUND = 265;
	private static final int TUNNEL_ACCESS_DENIED = 266;
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = true)
	public AdSettings getAdSettings() throws UserException
	{
		logger.trace(ExecutionContextManager.getContext().getLogString() + "getAdSettings()");
		// Copies only domain, password and username from the stored AuthData into the transport
		// object.
		final AuthData authData = configurationService.getAuthData();
		final AdSettings adSettings = new AdSettings();
		adSettings.domain = authData.getDomain();
		adSettings.password = authData.getPassword();
		adSettings.username = authData.getUsername();
		return adSettings;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(rollbackFor = UserException.class)
	public void saveAdSettings(final AdSettings adSettings) throws UserException
	{
		logger.info(ExecutionContextManager.getContext().getLogString() + "saveAdSettings(" + adSettings + ")");
		// Builds a fresh AuthData from the same three fields getAdSettings exposes. Because
		// rollback is declared for UserException, a failing update leaves the transaction rolled
		// back.
		final AuthData authData = new AuthData();
		authData.setDomain(adSettings.domain);
		authData.setUsername(adSettings.username);
		authData.setPassword(adSettings.password);
		configurationService.updateAuthData(authData);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = true)
	public String getJobRetentionTime() throws UserException
	{
		logger.trace(ExecutionContextManager.getContext().getLogString() + "getJobRetentionTime");
		return configurationService.getJobRetentionTimeString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(rollbackFor = UserException.class)
	public void saveJobRetentionTime(final String newValue) throws UserException
	{
		logger.info(ExecutionContextManager.getContext().getLogString() + "saveJobRetentionTime(" + newValue + ")");
		final int newValueInt;
		try
		{
			// The value is parsed only to validate it; the original string is what gets stored.
			// For example "abc" fails with the format message, "-1" fails with the non-negative
			// message, and "0" is accepted.
			newValueInt = Integer.parseInt(newValue);
		}
		catch (final NumberFormatException e)
		{
			throw new ServiceException(Message.PROMSG_RETENTION_TIME_FORMAT.getCode(),
					messageSource.getMessage(Message.PROMSG_RETENTION_TIME_FORMAT));
		}
		if (newValueInt < 0)
		{
			throw new ServiceException(Message.PROMSG_RETENTION_TIME_MUST_BE_NON_NEGATIVE.getCode(),
					messageSource.getMessage(Message.PROMSG_RETENTION_TIME_MUST_BE_NON_NEGATIVE));
		}
		configurationService.updateJobRetentionTime(newValue);
	}


	@Override
	@Transactional(readOnly = true)
	public CustomizationConfig getCustomizationConfig() throws ServiceException
	{
		CustomizationConfig customizationConfig = configurationService.getCustomizationConfig();
		// Copies only profileName and canEditLoginImage from the profile in the current execution
		// context onto the loaded config.
		CustomizationProfile profile = new CustomizationProfile();
		profile.profileName = ExecutionContextManager.getContext().getCustomizationProfile().profileName;
		profile.canEditLoginImage = ExecutionContextManager.getContext().getCustomizationProfile().canEditLoginImage;
		customizationConfig.profile = profile;
		return customizationConfig;
	}

	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public void saveCustomizationConfig(UpdatedCustomizationConfig newConfig) throws UserException, TimeOutException
	{
		logger.info("saveCustomizationConfig {}", newConfig);

		// Starts from the stored config so an image that is neither deleted nor replaced keeps its
		// existing storage id.
		var config = configurationService.getCustomizationConfig();

		// The permission check runs before any upload, so a user without login-image rights stores
		// nothing when trying to set or delete it.
		if (!ExecutionContextManager.getContext().getCustomizationProfile().canEditLoginImage && (newConfig.deleteLoginImage || newConfig.loginImage != null))
		{
			throw new ServiceException(Message.PROMSG_CUSTOMIZATION_PROFILE_NO_CHANGE_LOGIN_IMAGE.getCode(),
					messageSource.getMessage(Message.PROMSG_CUSTOMIZATION_PROFILE_NO_CHANGE_LOGIN_IMAGE));
		}
		// Both uploads finish before any old image is deleted, so if either new image is rejected
		// the stored references stay untouched. An absent file yields an empty Optional.
		Optional<String> newLoginImage = uploadImage(ImageType.LOGIN, newConfig.loginImage);
		Optional<String> newOtherImage = uploadImage(ImageType.OTHER, newConfig.rightLogo);

		// If a new image was uploaded it replaces the old one even when deletion was also
		// requested. A delete with no replacement stores "", which deleteImage later reads as no
		// image.
		if (newConfig.deleteLoginImage || newLoginImage.isPresent())
		{
			deleteImage(config.loginImage);
			config.loginImage = newLoginImage.orElse("");
		}
		if (newConfig.deleteRightLogo || newOtherImage.isPresent())
		{
			deleteImage(config.rightLogo);
			config.rightLogo = newOtherImage.orElse("");
		}
		config.contactTitle = newConfig.contactTitle;
		// Contact details go through the HTML sanitizer; the title is stored as given.
		config.contactDetails = cleanHtml(newConfig.contactDetails);

		configurationService.saveCustomizationConfig(config);
	}

	private String cleanHtml(String text)
	{
		// Uses Jsoup's relaxed safelist, extended to keep the target attribute on links. The
		// output is XML-syntax UTF-8 without pretty printing, so no line breaks or indentation are
		// added to the stored text.
		Safelist safelist = Safelist.relaxed();
		safelist.addAttributes("a", "target");

		Document.OutputSettings outputSettings = new Document.OutputSettings()
				.syntax(Document.OutputSettings.Syntax.xml)
				.charset(StandardCharsets.UTF_8)
				.prettyPrint(false);

		return Jsoup.clean(text, "", safelist, outputSettings);
	}


	private Optional<String> uploadImage(ImageType imageType, IFileRetriever fileRetriever)
			throws UserException, TimeOutException
	{
		// A null retriever means no new image was supplied for this slot.
		if (fileRetriever == null)
		{
			return Optional.empty();
		}
		File tempFile = null;
		try
		{
			String fileName = fileRetriever.GetName();
			// The temp name is the base name of the supplied file, with any directory part
			// removed, followed by the current millisecond count. For example "logo.png" becomes
			// "logo.png" plus digits.
			tempFile = new File(FileUtils.getTempDirectory(), FilenameUtils.getName(fileName) + System.currentTimeMillis());
			String tempFilePath = tempFile.getAbsolutePath();

			fileRetrieverHelper.downloadFile(fileRetriever, tempFilePath);

			validateImage(imageType, tempFile);

			// Stores the file under PublicData/Customization with the type's storage name and the
			// original file name, readable by everyone. The returned storage id is what the config
			// keeps.
			final String storageId = storageService.PutObjectVersionLocal(ticketSupport.getMasterTicket(),
					new String[]{"PublicData", "Customization"}, imageType.storageName, fileName,
					IAuthenticationService.getReadForEveryone(), tempFilePath);
			logger.debug("Stored {}/{} as {}", imageType.displayName, fileName, storageId);
			return Optional.of(storageId);
		}
		finally
		{
			// Runs on success and failure alike. deleteQuietly also tolerates null when the
			// exception came before tempFile was assigned.
			FileUtils.deleteQuietly(tempFile);
		}
	}

	private void validateImage(ImageType imageType, File tempFile) throws ServiceException
	{
		try (InputStream in = new FileInputStream(tempFile))
		{
			// ImageIO.read returns null when no registered reader recognizes the data; that case
			// is reported as a wrong image type.
			BufferedImage image = ImageIO.read(in);
			if (image == null)
			{
				throw new ServiceException(Message.PROMSG_IMAGE_WRONG_TYPE.getCode(),
						messageSource.getMessage(Message.PROMSG_IMAGE_WRONG_TYPE, imageType.displayName));
			}
			int width = image.getWidth();
			int height = image.getHeight();

			// Bounds are inclusive on both ends. For LOGIN, a 1920x1080 image passes, while one
			// 600 pixels wide fails here with the width message.
			if (width < imageType.minWidth || width > imageType.maxWidth)
			{
				throw new ServiceException(Message.PROMSG_IMAGE_WRONG_WIDTH.getCode(),
						messageSource.getMessage(Message.PROMSG_IMAGE_WRONG_WIDTH,
								imageType.minWidth, imageType.maxWidth, imageType.displayName, width));
			}
			if (height < imageType.minHeight || height > imageType.maxHeight)
			{
				throw new ServiceException(Message.PROMSG_IMAGE_WRONG_HEIGHT.getCode(),
						messageSource.getMessage(Message.PROMSG_IMAGE_WRONG_HEIGHT,
								imageType.minHeight, imageType.maxHeight, imageType.displayName, height));
			}
		}
		catch (IOException e)
		{
			logger.warn("Could not read file {}: {}", tempFile, e.getMessage());
			// Read failures are reported to the user as a wrong image type, and the IOException is
			// kept as the cause.
			throw new ServiceException(Message.PROMSG_IMAGE_WRONG_TYPE.getCode(),
					messageSource.getMessage(Message.PROMSG_IMAGE_WRONG_TYPE, imageType.displayName), e);
		}
	}

	private void deleteImage(String name) throws UserException, TimeOutException
	{
		// An empty name means no image is currently stored, so there is nothing to delete.
		if (!name.isEmpty())
		{
			logger.debug("Deleting {}", name);
			storageService.DeleteObjectVersion(ticketSupport.getMasterTicket(), new String[]{name});
		}
	}

	public int getPhase()
	{
		return 0;
	}

	@Override
	@Transactional(readOnly = true)
	public String getTunnelDestination(PROTicket ticket, String context) throws ServiceException
	{
		logger.trace(ExecutionContextManager.getContext().getLogString() + "getTunnelDestination(" + context + ")");
		// Context matching ignores case. If several tunnels share a context, findAny may return
		// any one of them.
		TunnelConfig destination = getAllTunnelConfigs().stream().filter(t -> t.context.equalsIgnoreCase(context)).findAny()
				.orElseThrow(() -> new ServiceException(TUNNEL_NOT_FOUND, "Tunnel not found"));

		if (!tunnelAccessAllowed(ticket, destination)) {
			throw new ServiceException(TUNNEL_ACCESS_DENIED, "Access denied");
		}

		return destination.socketAddress;
	}

	/**
	 * A blank userGroups denies access. The exact string ".*@.*" allows every ticket without
	 * looking up its groups. Anything else goes to pair matching.
	 */
	private boolean tunnelAccessAllowed(PROTicket ticket, TunnelConfig tunnel) {
		boolean result;
		if (StringUtils.isBlank(tunnel.userGroups)) {
			logger.trace("property userGroups empty");
			result = false;
		} else if (tunnel.userGroups.equals(ALLOW_ALL + GROUP_ENV_SEPARATOR + ALLOW_ALL)) {	// allow all
			logger.trace("allowing all");
			result = true;
		} else {
			result = ticketMatchesTunnelAcceptedEnvironments(ticket, tunnel);
		}
		return result;
	}
	
	private boolean ticketMatchesTunnelAcceptedEnvironments(PROTicket ticket, TunnelConfig tunnel) {
		boolean validationResult = false;
		
		try {
			List<String> tunnelAuthPairList = getTunnelAuthorizationPairs(tunnel);
			logger.trace("evaluating tunnel authorization {} for received request", tunnelAuthPairList);
			List<String> ticketAuthPairList = getAuthorizationPairsFrom(ticket);

			for (String ticketAuthPair : ticketAuthPairList) {
				String ticketGroupName = ticketAuthPair.split(GROUP_ENV_SEPARATOR)[GROUP_NAME_INDEX];
				String ticketEnvName = ticketAuthPair.split(GROUP_ENV_SEPARATOR)[ENVIRONMENT_NAME_INDEX];
				if (tunnelAuthPairList.contains(ticketAuthPair)
					|| tunnelAuthPairList.contains(ALLOW_ALL + GROUP_ENV_SEPARATOR + ticketEnvName)
					|| tunnelAuthPairList.contains(ticketGroupName + GROUP_ENV_SEPARATOR + ALLOW_ALL)) {
					validationResult = true;
					break;
				}
			}
		} catch (Exception e) {
			logger.error("Exception while validating ticket from request ", e);
			validationResult = false;
		}
		
		return validationResult;
	}
	
	private List<String> getTunnelAuthorizationPairs(TunnelConfig tunnel) {
		// Entries without "@" are dropped. Entries are not trimmed, so "a@b; c@d" keeps " c@d"
		// with its leading space.
		return Arrays.asList(tunnel.userGroups.split(AUTH_PAIR_SEPARATOR)).stream()
				.filter(authPairString -> authPairString.contains(GROUP_ENV_SEPARATOR))
				.map(String::toLowerCase)
				.collect(Collectors.toList());
	}
	
	private List<String> getAuthorizationPairsFrom(PROTicket ticket) throws TimeOutException, UserException {
		// Looks up the ticket's groups through the authentication service and turns each entity
		// into lowercased "name@environment".
		return authenticationService.GetEntityInfo(ticket, ticket.groups).stream()
				.map(ent -> ent.name + GROUP_ENV_SEPARATOR + ent.environment.name)
				.map(String::toLowerCase)
				.collect(Collectors.toList());
	}

	/**
	 * storageName names the stored object and displayName appears in validation messages. The
	 * constructor order is min width, min height, max width, max height, so LOGIN must be 640x800
	 * to 2500x2500 and OTHER 10x10 to 120x80.
	 */
	@AllArgsConstructor
	private enum ImageType
	{
		LOGIN("loginImage", "Login Page Background", 640, 800, 2500, 2500),
		OTHER("otherImage", "Your Company Logo", 10, 10, 120, 80);

		private final String storageName;
		private final String displayName;
		private final int minWidth;
		private final int minHeight;
		private final int maxWidth;
		private final int maxHeight;
	}

	@Override
	@Transactional(readOnly = true)
	public List<TunnelConfig> getAllTunnelConfigs() throws ServiceException
	{
		// getTunnelDestination and getTunnelConfig both filter this full list in memory.
		logger.trace(ExecutionContextManager.getContext().getLogString() + "getAllTunnelConfigs");

		return configurationService.getTunnelConfigs();
	}

	@Override
	@Transactional(rollbackFor = UserException.class)
	public void saveTunnelConfig(final TunnelConfig config) throws ServiceException
	{
		logger.info(ExecutionContextManager.getContext().getLogString() + "saveTunnelConfig(" + config + ")");

		final List<TunnelConfig> allConfigs = configurationService.getTunnelConfigs();

		// The validator receives every existing config along with the new one. Then an id above 0
		// updates, while 0 or a negative id creates.
		tunnelConfigValidator.validate(config, allConfigs);
		if (config.id > 0)
		{
			configurationService.updateTunnelConfig(config);
		}
		else
		{
			configurationService.createTunnelConfig(config);
		}
	}

	@Override
	@Transactional(rollbackFor = UserException.class)
	public void deleteTunnelConfig(final long id) throws ServiceException
	{
		logger.info(ExecutionContextManager.getContext().getLogString() + "deleteTunnelConfig(" + id + ")");
		configurationService.deleteTunnelConfig(id);
	}

	@Override
	@Transactional(readOnly = true)
	public TunnelConfig getTunnelConfig(final long id) throws ServiceException
	{
		logger.trace(ExecutionContextManager.getContext().getLogString() + "getTunnelConfig(" + id + ")");
		// Returns the DAO object-not-exist message, naming "Tunnel" and the id, when no config has
		// that id.
		return getAllTunnelConfigs().stream().filter(t -> t.id == id).findAny()
				.orElseThrow(() -> new ServiceException(Message.PROMSG_DAO_OBJECTNEXIST.getCode(),
						messageSource.getMessage(Message.PROMSG_DAO_OBJECTNEXIST, "Tunnel", id)));
	}

	@Override
	@Transactional(readOnly = true)
	public List<IPRangeConfig> getAllIPRangeConfigs() throws ServiceException
	{
		logger.error(ExecutionContextManager.getContext().getLogString() + "getAllIPRangeConfigs");
		throw new NotImplementedException();
	}

	@Override
	@Transactional(rollbackFor = UserException.class)
	public void saveIPRangeConfig(PROTicket ticket, IPRangeConfig config, String clientIP) throws ServiceException
	{
		logger.info(ExecutionContextManager.getContext().getLogString() + "saveIPRangeConfig(" + config + ")");
		throw new NotImplementedException();
	}

	@Override
	@Transactional(rollbackFor = UserException.class)
	public void deleteIPRangeConfig(final long id, String clientIP) throws ServiceException
	{
		logger.info(ExecutionContextManager.getContext().getLogString() + "deleteIPRangeConfig(" + id + ")");
		throw new NotImplementedException();

	}

	@Override
	@Transactional(readOnly = true)
	public IPRangeConfig getIPRangeConfig(final long id) throws ServiceException
	{
		logger.trace(ExecutionContextManager.getContext().getLogString() + "getIPRangeConfig(" + id + ")");
		throw new NotImplementedException();
	}

	@Override
	public List<String> getWorkerProfiles() throws ServiceException
	{
		logger.trace(ExecutionContextManager.getContext().getLogString() + "getWorkerProfiles");
		try
		{
			// Removes only an entry named exactly "REST", matching case. DAO failures are
			// converted through the inherited createServiceException.
			List<String> result = configurationService.getWorkerProfiles().stream().map(SessionResource::getName).collect(Collectors.toList());
			// hide the REST worker profile
			result.remove("REST");
			return result;
		}
		catch (DaoException e)
		{
			throw createServiceException(e);
		}
	}

	@Override
	public IFileRetriever retrieveLoginPageBackground() throws UserException, TimeOutException
	{
		logger.trace(ExecutionContextManager.getContext().getLogString() + "getCustomizationConfig");

		CustomizationConfig config = configurationService.getCustomizationConfig();
		String loginImage = config.loginImage;
		logger.debug("Getting login image {}", loginImage);

		// Fetches whatever storage id is recorded for the login image, using the master ticket.
		return storageService.GetObjectVersion(ticketSupport.getMasterTicket(), loginImage);
	}

	@Override
	public String getClientProfile() throws UserException
	{
		return configurationService.getClientProfile();
	}

	@Override
	public String getInstance()
	{
		return "";
	}

	@Override
	public List<QueuePriority> getAllQueuePriorities()
	{
		// Converts every stored rule to its transport form.
		return priorityRuleDao.getAll().stream().map(this::convert).collect(Collectors.toList());
	}

	@Override
	public QueuePriority getQueuePriority(long id) throws ServiceException
	{
		try
		{
			return convert(priorityRuleDao.find(id));
		}
		catch (DaoException e)
		{
			throw createServiceException(e);
		}
	}

	@Override
	@Transactional(rollbackFor = UserException.class)
	public void saveQueuePriority(QueuePriority queuePriority) throws ServiceException, ExpectedUserException
	{
		try
		{
			// Converts first so validation runs on the entity fields. The copied id then decides
			// between update (above 0) and create.
			PROPriorityRule rule = convert(queuePriority);
			validate(rule);
			if (rule.getId() > 0)
			{
				priorityRuleDao.update(rule);
			}
			else
			{
				priorityRuleDao.create(rule);
			}
		} catch (DaoException e) {
			wrapDaoException(e);
		}
	}

	private void validate(PROPriorityRule rule) throws ExpectedUserException
	{
		// The regex checks run before the user format check, so an uncompilable User value reports
		// the regex error first.
		validateRegularExpression("User", rule.getAuthenticationUser());
		validateRegularExpression("Application Name", rule.getAppName());
		validateRegularExpression("Application Version", rule.getAppVersion());
		validateUser(rule.getAuthenticationUser());
	}

	void validateUser(String user) throws ExpectedUserException
	{
		// Pattern for .* (all) or <grp>@<env>
		Pattern userPattern = Pattern.compile("\\.\\*|.+@.+");
		if (!userPattern.matcher(user).matches())
		{
			throw new ExpectedUserException(Message.PROMSG_QUEUE_PRIORITY_USER_FORMAT.getCode(),
					messageSource.getMessage(Message.PROMSG_QUEUE_PRIORITY_USER_FORMAT));
		}
	}

	@Override
	@Transactional(rollbackFor = UserException.class)
	public void deleteQueuePriority(long id)
	{
		priorityRuleDao.delete(id);
	}

	@Override
	public int getDefaultQueuePriority() throws ServiceException
	{
		return configurationService.getDefaultQueuePriority();
	}

	@Override
	@Transactional(rollbackFor = UserException.class)
	public void setDefaultQueuePriority(String newValue) throws ServiceException, ExpectedUserException
	{
		final int newValueInt;
		try
		{
			// Same parse-then-store-the-string approach as saveJobRetentionTime, but the minimum
			// is 1 and errors are ExpectedUserException. "0" is rejected and "1" accepted.
			newValueInt = Integer.parseInt(newValue);
		}
		catch (final NumberFormatException e)
		{
			throw new ExpectedUserException(Message.PROMSG_QUEUE_PRIORITY_FORMAT.getCode(),
					messageSource.getMessage(Message.PROMSG_QUEUE_PRIORITY_FORMAT));
		}
		if (newValueInt < 1)
		{
			throw new ExpectedUserException(Message.PROMSG_DEFAULT_QUEUE_PRIORITY_MUST_BE_POSITIVE.getCode(),
					messageSource.getMessage(Message.PROMSG_DEFAULT_QUEUE_PRIORITY_MUST_BE_POSITIVE));
		}
		configurationService.updateDefaultQueuePriority(newValue);
	}

	private PROPriorityRule convert(QueuePriority priority)
	{
		// QueuePriority.user maps to the rule's authentication user. The id is carried over so
		// saveQueuePriority can choose between update and create.
		PROPriorityRule rule = new PROPriorityRule(priority.user, priority.appName, priority.appVersion, priority.priority);
		rule.setId(priority.id);
		return rule;
	}

	private QueuePriority convert(PROPriorityRule rule)
	{
		QueuePriority priority = new QueuePriority();
		priority.id = rule.getId();
		priority.appName = rule.getAppName();
		priority.appVersion = rule.getAppVersion();
		priority.user = rule.getAuthenticationUser();
		priority.priority = rule.getPriority();
		return priority;
	}


	void validateRegularExpression(String field, String value) throws ExpectedUserException
	{
		if (!isCorrectRegularExpression(value))
		{
			throw new ExpectedUserException(Message.PROMSG_WRONG_REGULAR_EXPRESSION.getCode(),
					messageSource.getMessage(Message.PROMSG_WRONG_REGULAR_EXPRESSION, field));
		}
	}

	boolean isCorrectRegularExpression(String expression)
	{
		// Null or empty counts as valid, so optional fields pass. Otherwise the value must
		// compile: "app.*" passes and "app[" fails.
		if (StringUtils.isEmpty(expression))
		{
			return true;
		}
		try
		{
			Pattern.compile(expression);
			return true;
		}
		catch (PatternSyntaxException e)
		{
			return false;
		}
	}
}
