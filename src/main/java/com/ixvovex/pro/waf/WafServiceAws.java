/*
 * Keeps a per-account IP allow-list in the AWS WAF Regional web ACL named by PROWAFACL, where the
 * account is the first label of the DNS name in the current execution context. Adding the first
 * range builds an IP set and a Host-header byte-match set, plus a rule that blocks requests whose
 * Host equals the DNS name and whose source address is not in the set; the rule is then attached
 * to the web ACL. Later additions and removals only edit that IP set, while removing the last
 * range tears down the rule, the IP sets and the byte-match set. Every write fetches its own
 * change token, and AWSWAFException from the public methods is wrapped in ServiceException.
 */
package com.ixvovex.pro.waf;

import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.configuration.IPRangeConfig;
import com.ixvovex.pro.common.context.ExecutionContext;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.service.aws.ServiceHolderAws;
import com.amazonaws.services.waf.AWSWAFRegional;
import com.amazonaws.services.waf.model.AWSWAFException;
import com.amazonaws.services.waf.model.ActivatedRule;
import com.amazonaws.services.waf.model.ByteMatchSet;
import com.amazonaws.services.waf.model.ByteMatchSetSummary;
import com.amazonaws.services.waf.model.ByteMatchSetUpdate;
import com.amazonaws.services.waf.model.ByteMatchTuple;
import com.amazonaws.services.waf.model.ChangeAction;
import com.amazonaws.services.waf.model.CreateByteMatchSetRequest;
import com.amazonaws.services.waf.model.CreateByteMatchSetResult;
import com.amazonaws.services.waf.model.CreateIPSetRequest;
import com.amazonaws.services.waf.model.CreateRuleRequest;
import com.amazonaws.services.waf.model.DeleteByteMatchSetRequest;
import com.amazonaws.services.waf.model.DeleteIPSetRequest;
import com.amazonaws.services.waf.model.DeleteRuleRequest;
import com.amazonaws.services.waf.model.FieldToMatch;
import com.amazonaws.services.waf.model.GetChangeTokenRequest;
import com.amazonaws.services.waf.model.GetIPSetRequest;
import com.amazonaws.services.waf.model.GetRuleRequest;
import com.amazonaws.services.waf.model.GetWebACLRequest;
import com.amazonaws.services.waf.model.IPSet;
import com.amazonaws.services.waf.model.IPSetDescriptor;
import com.amazonaws.services.waf.model.IPSetDescriptorType;
import com.amazonaws.services.waf.model.IPSetSummary;
import com.amazonaws.services.waf.model.IPSetUpdate;
import com.amazonaws.services.waf.model.ListByteMatchSetsRequest;
import com.amazonaws.services.waf.model.ListIPSetsRequest;
import com.amazonaws.services.waf.model.ListIPSetsResult;
import com.amazonaws.services.waf.model.ListRulesRequest;
import com.amazonaws.services.waf.model.ListWebACLsRequest;
import com.amazonaws.services.waf.model.ListWebACLsResult;
import com.amazonaws.services.waf.model.MatchFieldType;
import com.amazonaws.services.waf.model.PositionalConstraint;
import com.amazonaws.services.waf.model.Predicate;
import com.amazonaws.services.waf.model.PredicateType;
import com.amazonaws.services.waf.model.Rule;
import com.amazonaws.services.waf.model.RuleSummary;
import com.amazonaws.services.waf.model.RuleUpdate;
import com.amazonaws.services.waf.model.TextTransformation;
import com.amazonaws.services.waf.model.UpdateByteMatchSetRequest;
import com.amazonaws.services.waf.model.UpdateIPSetRequest;
import com.amazonaws.services.waf.model.UpdateRuleRequest;
import com.amazonaws.services.waf.model.UpdateWebACLRequest;
import com.amazonaws.services.waf.model.WafAction;
import com.amazonaws.services.waf.model.WafActionType;
import com.amazonaws.services.waf.model.WafRuleType;
import com.amazonaws.services.waf.model.WebACL;
import com.amazonaws.services.waf.model.WebACLSummary;
import com.amazonaws.services.waf.model.WebACLUpdate;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component("wafService")
@Profile("AWS")
public class WafServiceAws extends LifecycleBeanWithMessageSupport implements IWafService {
    /**
     * Name of the web ACL that getWebACLId searches for; the ACL must already exist, or adding or
     * deleting a first or last range fails.
     */
    private String PROWAFACL = "prowafacl";
    /**
     * Used to turn the lowercased DNS name into the byte-match target bytes.
     */
    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    @Inject
    private ServiceHolderAws cloudServiceHolder;

    /**
     * Rejects a range whose ipRange string equals one already in allConfigs. An empty allConfigs
     * means the account has no WAF objects yet, so the full set is built; otherwise the range is
     * inserted into the account's existing IP set, which must be findable by name.
     */
    @Override
    public void addIpRange(IPRangeConfig config, List<IPRangeConfig> allConfigs) throws ServiceException {
        if (allConfigs.stream().anyMatch(ipRangeConfig -> ipRangeConfig.ipRange.equals(config.ipRange))) {
            throw new ServiceException(MessageSupport.Message.PROMSG_AWSWAF_IP_RANGE.getCode(), "Not unique IP Range");
        }

        ExecutionContext context = ExecutionContextManager.getContext();
        String dnsName = context.getDnsName();
        String accountName = getAccountName(dnsName);
        try {
            AWSWAFRegional wafClient = cloudServiceHolder.getAwsWafClient();
            if (allConfigs.size() == 0) {
                addFirstIpRange(wafClient, accountName, dnsName, config);
            } else {
                updateIpRange(wafClient, accountName, ChangeAction.INSERT, config);
            }
        } catch (AWSWAFException e) {
            throw new ServiceException(MessageSupport.Message.PROMSG_AWSWAF_IP_RANGE.getCode(), "IP Range issue", e);
        }
    }

    /**
     * Takes the text before the first dot, so "acme.example.com" gives "acme"; a name with no dot
     * is returned whole. The result names the IP set and rule and is part of the byte-match set
     * name.
     */
    private String getAccountName(String dnsName) {
        return dnsName.split("\\.")[0];
    }

    /**
     * A list with exactly one entry is treated as removing the account's last range, so every WAF
     * object for the account is deleted; otherwise only the matching descriptor is removed from
     * the IP set.
     */
    @Override
    public void deleteIpRange(IPRangeConfig config, List<IPRangeConfig> allConfigs) throws ServiceException {
        try {
            ExecutionContext context = ExecutionContextManager.getContext();
            final String dnsName = context.getDnsName();
            String accountName = getAccountName(dnsName);
            AWSWAFRegional wafClient = cloudServiceHolder.getAwsWafClient();
            if (allConfigs.size() == 1) {
                deleteLastIpRange(wafClient, accountName, dnsName);
            } else {
                updateIpRange(wafClient, accountName, ChangeAction.DELETE, config);
            }
        } catch (AWSWAFException e) {
            throw new ServiceException(MessageSupport.Message.PROMSG_AWSWAF_IP_RANGE.getCode(), "IP Range issue", e);
        }
    }

    /**
     * Uses a single listWebACLs call and returns the first summary whose name matches; throws
     * ServiceException when none matches.
     */
    private String getWebACLId(AWSWAFRegional wafClient, String proWafAclName) throws ServiceException {
        ListWebACLsResult listWebACLsResult = wafClient.listWebACLs(new ListWebACLsRequest());
        Optional<WebACLSummary> webACLOptional = listWebACLsResult.getWebACLs().stream().filter(webacl -> webacl.getName().equals(proWafAclName)).findFirst();
        if (!webACLOptional.isPresent()) {
            throw new ServiceException(MessageSupport.Message.PROMSG_AWSWAF_IP_RANGE.getCode(), String.format("WAF '%s' hasn't been setup.", proWafAclName));
        }
        return webACLOptional.get().getWebACLId();
    }

    /**
     * For account "acme" this gives "hostMatch_acme", the name deleteHostCondition later searches
     * for.
     */
    private String getStringMatchConditionName(String accountName) {
        return "hostMatch_" + accountName;
    }

    /**
     * Creates objects in dependency order (IP set, byte-match set, rule, then web ACL entry),
     * since each step needs the ID from an earlier one. The ACL lookup sits outside the try, so a
     * missing ACL fails before anything is created; any later failure runs deleteLastIpRange,
     * which finds pieces by name and so removes whatever was already made, then rethrows.
     */
    private void addFirstIpRange(AWSWAFRegional wafClient, String accountName, String dnsName, IPRangeConfig ipRangeConfig) throws ServiceException {
        String webACLId = getWebACLId(wafClient, PROWAFACL);
        try {
            // With no rules in the ACL the new rule gets priority 1; with existing priorities 2
            // and 5 it gets 6, placing it after every current rule.
            int priority = 1;
            WebACL webACL = getWebACL(wafClient, webACLId);
            Optional<ActivatedRule> highestPrio = webACL.getRules().stream().max((r1, r2) -> Integer.compare(r1.getPriority(), r2.getPriority()));
            if (highestPrio.isPresent()) {
                priority = highestPrio.get().getPriority() + 1;
            }

            // The new IP set is named after the account so getIpSetId and deleteIPSets can find it
            // later.
            String ipSetId = createIPSet(accountName, wafClient).getIPSetId();
            updateIPSetById(wafClient, ipSetId, getIpSetUpdates(ChangeAction.INSERT, Collections.singletonList(getIpSetDescriptor(ipRangeConfig))));

            String byteMatchSetid = createByteMatchSet(getStringMatchConditionName(accountName), wafClient).getByteMatchSetId();
            updateByteMatchSetById(byteMatchSetid, wafClient, ChangeAction.INSERT, dnsName);

            String ruleId = createRule(accountName, wafClient).getRuleId();
            // AWS WAF ANDs a rule's predicates, so the rule matches when the Host header equals
            // the DNS name and the client IP is not in the set (negated IPMatch); with the BLOCK
            // action below this denies the account's host to every address outside the allowed
            // ranges.
            updateRuleById(wafClient, ruleId, getRuleUpdates(ChangeAction.INSERT, Arrays.asList(
                    new Predicate().withNegated(true).withType(PredicateType.IPMatch).withDataId(ipSetId),
                    new Predicate().withNegated(false).withType(PredicateType.ByteMatch).withDataId(byteMatchSetid))
            ));
            updateWebACLById(wafClient, webACLId, Collections.singletonList(getWebACLUpdate(ChangeAction.INSERT, getActivatedRule(ruleId, WafActionType.BLOCK, WafRuleType.REGULAR, priority))));
        } catch (Exception e) {
            deleteLastIpRange(wafClient, accountName, dnsName);
            throw e;
        }
    }

    /**
     * Inserts or deletes one IPv4 descriptor in the account's IP set; throws ServiceException from
     * getIpSetId when no IP set carries the account name.
     */
    private void updateIpRange(AWSWAFRegional wafClient, String accountName, ChangeAction action, IPRangeConfig ipRangeConfig) throws ServiceException {
        String ipSetId = getIpSetId(wafClient, accountName);
        updateIPSetById(wafClient, ipSetId, getIpSetUpdates(action, Collections.singletonList(getIpSetDescriptor(ipRangeConfig))));
    }

    /**
     * The rule goes first because it is attached to the ACL and references both the IP set and the
     * byte-match set, which cannot be deleted while still referenced. Each step looks its objects
     * up by name and skips absent ones, which lets this method also undo a partly finished
     * addFirstIpRange.
     */
    private void deleteLastIpRange(AWSWAFRegional wafClient, String accountName, String dnsName) throws ServiceException {
        deleteWafRule(wafClient, accountName);
        deleteIPSets(wafClient, accountName);
        deleteHostCondition(wafClient, accountName, dnsName);
    }

    /**
     * Finds the rule named after the account; when it is active in the ACL it is detached, its
     * predicates are removed so it is empty, and it is deleted. A rule that exists but is not in
     * the ACL is left in place.
     */
    private void deleteWafRule(AWSWAFRegional wafClient, String accountName) throws ServiceException {
        String webACLId = getWebACLId(wafClient, PROWAFACL);
        WebACL webACL = getWebACL(wafClient, webACLId);
        Optional<RuleSummary> ruleSummaryOptional = wafClient.listRules(new ListRulesRequest()).getRules().stream().filter(ruleSummary -> ruleSummary.getName().equals(accountName)).findFirst();
        if (ruleSummaryOptional.isPresent()) {
            String ruleId = ruleSummaryOptional.get().getRuleId();
            // The rule is fetched in full because the rule summary from listRules has no
            // predicates, and the exact predicates are needed to build the DELETE updates.
            Rule rule = wafClient.getRule(new GetRuleRequest().withRuleId(ruleId)).getRule();
            Optional<ActivatedRule> activatedRuleOptional = webACL.getRules().stream().filter(activatedRule -> activatedRule.getRuleId().equals(ruleId)).findFirst();
            if (activatedRuleOptional.isPresent()) {
                ActivatedRule activatedRule = activatedRuleOptional.get();
                updateWebACLById(wafClient, webACLId, Collections.singletonList(getWebACLUpdate(ChangeAction.DELETE, activatedRule)));
                updateRuleById(wafClient, ruleId, getRuleUpdates(ChangeAction.DELETE, rule.getPredicates()));

                deleteRule(wafClient, ruleId);
            }
        }
    }

    /**
     * Handles every IP set carrying the account name, not just the first, emptying each one before
     * deleting it because WAF refuses to delete an IP set that still holds addresses.
     */
    private void deleteIPSets(AWSWAFRegional wafClient, String accountName) {
        wafClient.listIPSets(new ListIPSetsRequest()).getIPSets().stream().filter(ipSetSummary -> ipSetSummary.getName().equals(accountName)).forEach(ipSetSummary -> {
            String ipSetId = ipSetSummary.getIPSetId();

            IPSet ipSet = wafClient.getIPSet(new GetIPSetRequest().withIPSetId(ipSetId)).getIPSet();
            List<IPSetDescriptor> ipSetDescriptors = ipSet.getIPSetDescriptors();
            if (!ipSetDescriptors.isEmpty()) {
                updateIPSetById(wafClient, ipSetId, getIpSetUpdates(ChangeAction.DELETE, ipSetDescriptors));
            }

            deleteIPSet(wafClient, ipSetId);
        });
    }

    /**
     * Removes the Host tuple by sending a DELETE built from dnsName the same way it was inserted,
     * so the tuple matches and the set becomes empty before deletion. If dnsName differs from the
     * one used at creation, the tuple will not match.
     */
    private void deleteHostCondition(AWSWAFRegional wafClient, String accountName, String dnsName) {
        Optional<ByteMatchSetSummary> byteMatchSetSummaryOptional = wafClient.listByteMatchSets(new ListByteMatchSetsRequest()).getByteMatchSets().stream().filter(byteMatchSetSummary -> byteMatchSetSummary.getName().equals(getStringMatchConditionName(accountName))).findFirst();
        if (byteMatchSetSummaryOptional.isPresent()) {
            String byteMatchSid = byteMatchSetSummaryOptional.get().getByteMatchSetId();
            updateByteMatchSetById(byteMatchSid, wafClient, ChangeAction.DELETE, dnsName);

            deleteByteMatchSet(wafClient, byteMatchSid);
        }
    }

    /**
     * Wraps each descriptor in an update carrying the same action; an empty list yields an empty
     * update list.
     */
    private List<IPSetUpdate> getIpSetUpdates(ChangeAction action, List<IPSetDescriptor> descriptors) {
        return descriptors.stream()
                .map(descriptor -> new IPSetUpdate().withAction(action).withIPSetDescriptor(descriptor))
                .collect(Collectors.toList());
    }

    /**
     * Same pattern for rule predicates; used with INSERT on creation and with the rule's current
     * predicates for DELETE on teardown.
     */
    private List<RuleUpdate> getRuleUpdates(ChangeAction action, List<Predicate> predicates) {
        return predicates.stream()
                .map(predicate -> new RuleUpdate().withAction(action).withPredicate(predicate))
                .collect(Collectors.toList());
    }

    /**
     * Each delete fetches its own change token just before the request, as every WAF write needs a
     * fresh token.
     */
    private void deleteByteMatchSet(AWSWAFRegional wafClient, String byteMatchSid) {
        wafClient.deleteByteMatchSet(new DeleteByteMatchSetRequest()
                .withByteMatchSetId(byteMatchSid)
                .withChangeToken(getChangeToken(wafClient))
        );
    }

    /**
     * Callers must empty the IP set first, as deleteIPSets does.
     */
    private void deleteIPSet(AWSWAFRegional wafClient, String ipSetId) {
        wafClient.deleteIPSet(new DeleteIPSetRequest()
                .withIPSetId(ipSetId)
                .withChangeToken(getChangeToken(wafClient)));
    }

    /**
     * Callers must detach the rule from the ACL and remove its predicates first, as deleteWafRule
     * does.
     */
    private void deleteRule(AWSWAFRegional wafClient, String ruleId) {
        wafClient.deleteRule(new DeleteRuleRequest()
                .withRuleId(ruleId)
                .withChangeToken(getChangeToken(wafClient)));
    }

    /**
     * Returns the full web ACL including its activated rules, which both priority calculation and
     * rule detachment read.
     */
    private WebACL getWebACL(AWSWAFRegional wafClient, String webACLId) {
        return wafClient.getWebACL(new GetWebACLRequest().withWebACLId(webACLId)).getWebACL();
    }

    /**
     * All updates in the list are sent in one request under one change token.
     */
    private void updateWebACLById(AWSWAFRegional wafClient, String webACLId, List<WebACLUpdate> webACLUpdates) {
        wafClient.updateWebACL(new UpdateWebACLRequest().withWebACLId(webACLId).withChangeToken(getChangeToken(wafClient)).withUpdates(webACLUpdates));
    }

    /**
     * For DELETE, the activated rule passed in is the one read from the ACL, so its action, type
     * and priority match what is stored.
     */
    private WebACLUpdate getWebACLUpdate(ChangeAction action, ActivatedRule activatedRule) {
        return new WebACLUpdate().withAction(action).withActivatedRule(activatedRule);
    }

    /**
     * Bundles rule ID, action, rule type and priority into the entry the web ACL stores.
     */
    private ActivatedRule getActivatedRule(String ruleId, WafActionType wafActionType, WafRuleType wafRuleType, Integer priority) {
        return new ActivatedRule().withRuleId(ruleId)
                .withAction(new WafAction().withType(wafActionType))
                .withType(wafRuleType)
                .withPriority(priority);
    }

    private void updateRuleById(AWSWAFRegional wafClient, String ruleId, List<RuleUpdate> ruleUpdates) {
        wafClient.updateRule(new UpdateRuleRequest()
                .withRuleId(ruleId)
                .withChangeToken(getChangeToken(wafClient))
                .withUpdates(ruleUpdates));
    }

    /**
     * The rule is named after the account; hyphens are stripped for the metric name, so "my-shop"
     * becomes metric "myshop".
     */
    private Rule createRule(String accountName, AWSWAFRegional wafClient) {
        String metricName = accountName.replace("-", "");
        return wafClient.createRule(new CreateRuleRequest()
                .withName(accountName)
                .withChangeToken(getChangeToken(wafClient))
                .withMetricName(metricName))
                .getRule();
    }

    /**
     * The target is lowercased and the tuple also applies a LOWERCASE transformation, so the
     * EXACTLY comparison against the Host header ignores letter case; for example a Host of
     * "Acme.Example.com" matches target "acme.example.com".
     */
    private void updateByteMatchSetById(String byteMatchSetId, AWSWAFRegional wafClient, ChangeAction action, String patternToMatch) {
        byte[] buf = patternToMatch.toLowerCase().getBytes(UTF8_CHARSET);

        wafClient.updateByteMatchSet(new UpdateByteMatchSetRequest()
                .withByteMatchSetId(byteMatchSetId)
                .withChangeToken(getChangeToken(wafClient))
                .withUpdates(new ByteMatchSetUpdate[]{
                        new ByteMatchSetUpdate().withAction(action).withByteMatchTuple(
                                new ByteMatchTuple()
                                        .withFieldToMatch(
                                                new FieldToMatch().withType(MatchFieldType.HEADER).withData("Host")
                                        )
                                        .withTargetString(ByteBuffer.wrap(buf))
                                        .withPositionalConstraint(PositionalConstraint.EXACTLY)
                                        .withTextTransformation(TextTransformation.LOWERCASE))
                }));
    }

    /**
     * Creates an empty set; the Host tuple is added separately by updateByteMatchSetById.
     */
    private ByteMatchSet createByteMatchSet(String byteMatchSetName, AWSWAFRegional wafClient) {
        String changeToken = getChangeToken(wafClient);
        CreateByteMatchSetResult createByteMatchSetResult = wafClient.createByteMatchSet(new CreateByteMatchSetRequest()
                .withName(byteMatchSetName)
                .withChangeToken(changeToken));
        return createByteMatchSetResult.getByteMatchSet();
    }

    /**
     * Creates an empty IP set named after the account; the first descriptor is added by
     * updateIPSetById.
     */
    private IPSet createIPSet(String accountName, AWSWAFRegional wafClient) {
        return wafClient.createIPSet(new CreateIPSetRequest()
                .withName(accountName)
                .withChangeToken(getChangeToken(wafClient)))
                .getIPSet();
    }

    /**
     * Sends all descriptor changes in one request under one fresh change token.
     */
    private void updateIPSetById(AWSWAFRegional wafClient, String ipSetId, List<IPSetUpdate> ipSetUpdates) {
        wafClient.updateIPSet(new UpdateIPSetRequest()
                .withIPSetId(ipSetId)
                .withChangeToken(getChangeToken(wafClient))
                .withUpdates(ipSetUpdates));
    }

    /**
     * Uses a single listIPSets call and returns the first set named after the account; throws
     * ServiceException when none exists, which stops add or delete of a non-first range.
     */
    private String getIpSetId(AWSWAFRegional wafClient, String accountName) throws ServiceException {
        ListIPSetsResult listIPSetsResult = wafClient.listIPSets(new ListIPSetsRequest());
        Optional<IPSetSummary> ipSetSummaryOptional = listIPSetsResult.getIPSets().stream().filter(ipSetSummary -> ipSetSummary.getName().equals(accountName)).findFirst();
        if (!ipSetSummaryOptional.isPresent()) {
            throw new ServiceException(MessageSupport.Message.PROMSG_AWSWAF_IP_RANGE.getCode(), String.format("Can't find ipSet with name %s", accountName));
        }
        return ipSetSummaryOptional.get().getIPSetId();
    }

    /**
     * Every range is sent as an IPV4 descriptor, with ipRange passed unchanged as the value.
     */
    private IPSetDescriptor getIpSetDescriptor(IPRangeConfig ipRangeConfig) {
        return new IPSetDescriptor().withType(IPSetDescriptorType.IPV4).withValue(ipRangeConfig.ipRange);
    }

    /**
     * Fetches a fresh token on every call; callers request one per write and never reuse it.
     */
    private String getChangeToken(AWSWAFRegional wafClient) {
        return wafClient.getChangeToken(new GetChangeTokenRequest()).getChangeToken();
    }

    /**
     * Returns lifecycle phase 0 to the lifecycle base class.
     */
    @Override
    public int getPhase() {
        return 0;
    }
}
