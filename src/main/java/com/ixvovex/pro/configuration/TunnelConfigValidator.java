/*
 * Checks a tunnel configuration before it is accepted. validate runs the context, socket-address
 * and user-group checks in that order and stops at the first failure. Each failure is a
 * ServiceException that carries a message code and a localized text from the inherited
 * messageSource. The user-group check loads all environments and groups through the two injected
 * DAOs and resolves each 'group@environment' entry against them, with '.*' as a wildcard.
 */
package com.ixvovex.pro.configuration;

import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.configuration.TunnelConfig;
import com.ixvovex.pro.data.dao.impl.PROAuthenticationEnvironmentDao;
import com.ixvovex.pro.data.dao.impl.PROAuthenticationGroupDao;
import com.ixvovex.pro.data.entities.PROAuthenticationEnvironment;
import com.ixvovex.pro.data.entities.PROAuthenticationGroup;
import com.ixvovex.pro.exceptions.ServiceException;

import static com.ixvovex.pro.data.i18n.MessageSupport.Message.*;

import jakarta.inject.Inject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

@Component
public class TunnelConfigValidator extends LifecycleBeanWithMessageSupport {

    /**
     * Alphanumeric runs joined by single hyphens: 'my-app' passes, while '-app', 'a--b' and 'a_b'
     * fail; it is applied after lowercasing, so the A-Z range never matches anything.
     */
    private static final String CONTEXT_PATTERN = "^[a-zA-Z0-9]+(-[a-zA-Z0-9]+)*$";

    @Inject
    private PROAuthenticationEnvironmentDao environmentDao;

    @Inject
    private PROAuthenticationGroupDao groupDao;

    /**
     * Compared against the lowercased context, so 'Backend' is rejected too.
     */
    private static final List<String> RESERVED_CONTEXTS = Arrays.asList("backend", "license");

    /**
     * Wildcard for either side of a user-group entry, matched by exact string equality rather than
     * as a regex.
     */
    private static final String EVERYONE = ".*";

    public void validate(TunnelConfig config, List<TunnelConfig> allTunnelConfigs) throws ServiceException {
        validateContext(config, allTunnelConfigs);
        validateSocketAddress(config);
        validateUserGroup(config);
    }

    void validateContext(TunnelConfig config, List<TunnelConfig> allTunnelConfigs) throws ServiceException {
        // Lowercasing makes every later comparison case-insensitive; a null context throws
        // NullPointerException here instead of a ServiceException.
        String context = config.context.toLowerCase();

        if (context.isEmpty()) {
            throw new ServiceException(PROMSG_TUNNEL_EMPTY_FIELD.getCode(),
                    messageSource.getMessage(PROMSG_TUNNEL_EMPTY_FIELD, "URI Context Path"));
        }

        if (!context.matches(CONTEXT_PATTERN)) {
            throw new ServiceException(PROMSG_TUNNEL_CONTEXT_WRONG_FORMAT.getCode(),
                    messageSource.getMessage(PROMSG_TUNNEL_CONTEXT_WRONG_FORMAT));
        }

        // Skips the config with the same id as the one being validated, so re-saving a tunnel does
        // not collide with its own context.
        List<String> otherContexts = allTunnelConfigs.stream().filter(t -> t.id != config.id).map(t -> t.context)
                .map(String::toLowerCase)
                .collect(Collectors.toList());

        // Reserved names are checked before uniqueness, so a reserved context reports as reserved
        // even if another tunnel also uses it.
        if (RESERVED_CONTEXTS.contains(context)) {
            throw new ServiceException(PROMSG_TUNNEL_CONTEXT_RESERVED.getCode(),
                    messageSource.getMessage(PROMSG_TUNNEL_CONTEXT_RESERVED));
        }

        if (otherContexts.contains(context)) {
            throw new ServiceException(PROMSG_TUNNEL_CONTEXT_ALREADY_USED.getCode(),
                    messageSource.getMessage(PROMSG_TUNNEL_CONTEXT_ALREADY_USED));
        }
    }

    void validateSocketAddress(TunnelConfig tunnelConfig) throws ServiceException {
        String socketAddress = tunnelConfig.socketAddress;

        if (socketAddress.isEmpty()) {
            throw new ServiceException(PROMSG_TUNNEL_EMPTY_FIELD.getCode(),
                    messageSource.getMessage(PROMSG_TUNNEL_EMPTY_FIELD, "Socket Address"));
        }

        try {
            //Artificially add a scheme so that URI can parse the host part of the socket address
            URI uri = new URI("tcp://" + socketAddress);
            // With the added scheme, 'db.local:5432' gives host db.local and port 5432. 'db.local'
            // has port -1 and 'db.local:70000' exceeds 65535, so both are rejected. A host that
            // URI cannot read as a server authority leaves getHost null.
            if (uri.getHost() == null || uri.getPort() == -1 || uri.getPort() > 65535) {
                // Thrown inside the try so that parse errors and these checks land in the same
                // catch and give the same message.
                throw new URISyntaxException(uri.toString(), "Incorrect URI");
            }
        } catch (URISyntaxException e) {
            throw new ServiceException(PROMSG_TUNNEL_SOCKET_ADDRESS_MAILFORMED.getCode(),
                    messageSource.getMessage(PROMSG_TUNNEL_SOCKET_ADDRESS_MAILFORMED));
        }
    }

    void validateUserGroup(TunnelConfig config) throws ServiceException {
        String userGroup = config.userGroups;

        if (userGroup.isEmpty()) {
            throw new ServiceException(PROMSG_TUNNEL_EMPTY_FIELD.getCode(),
                    messageSource.getMessage(PROMSG_TUNNEL_EMPTY_FIELD, "User Groups"));
        }

        // Every environment and group is reloaded on each call, and the loop below checks against
        // these in-memory lists.
        List<PROAuthenticationEnvironment> environments = environmentDao.getAll();
        List<PROAuthenticationGroup> authenticationGroups = groupDao.getAll();

        Map<String, Integer> environmentsMap = new HashMap<>();
        // Keys are lowercased names, so of two environments differing only in case, the id of the
        // later one wins.
        environments.forEach(environment -> environmentsMap.put(environment.getEnvironment().toLowerCase(), environment.getPk().getId()));

        Set<String> groupNames = authenticationGroups.stream()
                .map(PROAuthenticationGroup::getUsrgroup)
                .map(String::toLowerCase)
                .collect(Collectors.toSet());

        for (Pair<String, String> u : splittedUserGroups(userGroup)) {
            String group = u.getLeft();
            String env = u.getRight();

            // Entries without '@' come back from the splitter as empty pairs and fail here, as do
            // 'admins@' and '@corp'.
            if (StringUtils.isEmpty(group) || StringUtils.isEmpty(env)) {
                throw new ServiceException(PROMSG_TUNNEL_USERGROUP_WRONG_FORMAT.getCode(),
                        messageSource.getMessage(PROMSG_TUNNEL_USERGROUP_WRONG_FORMAT));
            } else if (env.equals(EVERYONE)) {
                // For 'admins@.*' the group may exist in any environment; '.*@.*' passes with no
                // lookup.
                if (!group.equals(EVERYONE) && !groupNames.contains(group.toLowerCase())) {
                    throw new ServiceException(PROMSG_TUNNEL_USERGROUP_GROUP_NOT_EXISTS.getCode(),
                            messageSource.getMessage(PROMSG_TUNNEL_USERGROUP_GROUP_NOT_EXISTS, group));
                }
            } else {
                Integer envId = environmentsMap.get(env.toLowerCase());

                if (envId == null) {
                    throw new ServiceException(PROMSG_TUNNEL_USERGROUP_ENVIRONMENT_NOT_EXISTS.getCode(),
                            messageSource.getMessage(PROMSG_TUNNEL_USERGROUP_ENVIRONMENT_NOT_EXISTS, env));
                } else if (!group.equals(EVERYONE)) {
                    // For 'admins@corp', a group named admins, ignoring case, must belong to
                    // corp's id; '.*@corp' only needs corp to exist.
                    long foundGroups = authenticationGroups.stream()
                            .filter(g -> g.getUsrgroup().equalsIgnoreCase(group))
                            .filter(g -> g.getEnv() == envId)
                            .count();

                    if (foundGroups == 0) {
                        throw new ServiceException(PROMSG_TUNNEL_USERGROUP_GROUP_NOT_EXISTS_IN_ENV.getCode(),
                                messageSource.getMessage(PROMSG_TUNNEL_USERGROUP_GROUP_NOT_EXISTS_IN_ENV, group, env));
                    }
                }
            }
        }
    }

    /**
     * Turns 'admins@corp; .*@.*' into (admins, corp) and (.*, .*). Entries are split on ';', then
     * at the first '@', with both halves trimmed, so 'a@b@c' gives (a, b@c).
     */
    List<Pair<String, String>> splittedUserGroups(String userGroup) {
        List<Pair<String, String>> result = new LinkedList<>();
        // StringUtils.split drops empty tokens, so ';;' or a trailing ';' adds no entries.
        String[] realUserGroups = StringUtils.split(userGroup, ';');
        for (String realUserGroup : realUserGroups) {
            String group = "";
            String env = "";

            int atPosition = realUserGroup.indexOf('@');
            if (atPosition > -1) {
                group = realUserGroup.substring(0, atPosition).trim();
                env = realUserGroup.substring(atPosition + 1).trim();
            }
            result.add(new ImmutablePair<>(group, env));
        }
        return result;
    }

    @Override
    public int getPhase() {
        // Fixed phase value reported through the parent lifecycle bean.
        return 0;
    }

}
