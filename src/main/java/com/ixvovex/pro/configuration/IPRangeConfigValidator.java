/*
 * Checks IPv4 CIDR ranges before they are added to or removed from a list of configured ranges,
 * and throws a ServiceException with the same message code on each failure. Creation checks the
 * address and mask format, rejects a range string already in the list, and requires the client's
 * IP to fall inside the new range when the list is empty. Deletion passes if the range is the only
 * one, or if another range still covers the client IP. Both paths use the same SubnetUtils
 * membership check.
 */
package com.ixvovex.pro.configuration;

import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.configuration.IPRangeConfig;
import com.ixvovex.pro.exceptions.ServiceException;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.springframework.stereotype.Component;

import static com.ixvovex.pro.data.i18n.MessageSupport.Message.PROMSG_AWSWAF_IP_RANGE;

@Component
public class IPRangeConfigValidator extends LifecycleBeanWithMessageSupport
{

	private static final int[] SUPPORTED_MASKS = { 8, 16, 24, 32 };
	private static final String SUPPORTED_MASKS_MESSAGE = "Supported masks: /8, /16, /24, /32";

	/**
	 * Format is checked first so that ipIsInRange, which builds SubnetUtils from the new range,
	 * gets a parsable CIDR string.
	 */
	void validateCreate( final String clientIP,
						 final IPRangeConfig ipRangeConfig,
						 final List<IPRangeConfig> ipRangeConfigs ) throws ServiceException
	{
		validateIPAddress( ipRangeConfig.ipRange );
		validateUniqueIPRange( ipRangeConfig, ipRangeConfigs );
		validateClientIPCreate( clientIP, ipRangeConfig, ipRangeConfigs );
	}


	private void validateIPAddress( final String ipRange ) throws ServiceException
	{
		final int slashIndex = ipRange.indexOf( "/" );
		if ( slashIndex == -1 )
		{
			throw new ServiceException( PROMSG_AWSWAF_IP_RANGE.getCode(), "Not specified mask. " + SUPPORTED_MASKS_MESSAGE, ipRange );
		}
		if ( !InetAddressValidator.getInstance().isValidInet4Address( ipRange.substring( 0, slashIndex ) ) )
		{
			throw new ServiceException( PROMSG_AWSWAF_IP_RANGE.getCode(), "Not valid IP Address", ipRange );
		}
		try
		{
			final int mask = Integer.parseInt( ipRange.substring( slashIndex + 1 ) );
			if ( ArrayUtils.indexOf( SUPPORTED_MASKS, mask ) == -1 )
			{
				throw new ServiceException( PROMSG_AWSWAF_IP_RANGE.getCode(), "Not supported mask. " + SUPPORTED_MASKS_MESSAGE, ipRange );
			}
		}
		catch ( final NumberFormatException e )
		{
			throw new ServiceException( PROMSG_AWSWAF_IP_RANGE.getCode(), "Not valid mask. " + SUPPORTED_MASKS_MESSAGE, ipRange );
		}
	}


	// Deleting is allowed if it is the only range, or if the client IP stays covered by one of the remaining ranges
	void validateDelete( final String clientIP,
						 final IPRangeConfig ipRangeConfig,
						 final List<IPRangeConfig> ipRangeConfigs ) throws ServiceException
	{
		// The range being deleted is filtered out by id, so it can never count as the one that
		// still covers the client.
		if ( ipRangeConfigs.size() == 1 ||
			 ipRangeConfigs.stream()
					   .filter( r -> r.id != ipRangeConfig.id )
					   .anyMatch( config -> ipIsInRange( clientIP, config ) ) )
		{
			return;
		}

		throw new ServiceException( PROMSG_AWSWAF_IP_RANGE.getCode(), "You can't remove this IP Range because you'll lose access to the Portal" );
	}


	private void validateClientIPCreate( final String clientIP, final IPRangeConfig ipRangeConfig,
										 final List<IPRangeConfig> ipRangeConfigs ) throws ServiceException
	{
		if ( ipRangeConfigs.isEmpty() && !ipIsInRange( clientIP, ipRangeConfig ) )
		{
			throw new ServiceException( PROMSG_AWSWAF_IP_RANGE.getCode(), "Please save your IP first" );
		}
	}


	private boolean ipIsInRange( final String clientIP, final IPRangeConfig ipRangeConfig )
	{
		// A client address that is not valid IPv4 counts as not covered.
		if ( !InetAddressValidator.getInstance().isValidInet4Address( clientIP ) )
		{
			return false;
		}
		final SubnetUtils utils = new SubnetUtils( ipRangeConfig.ipRange );
		utils.setInclusiveHostCount( true );
		return utils.getInfo()
				.isInRange( clientIP );
	}


	private void validateUniqueIPRange( final IPRangeConfig ipRangeConfig, final List<IPRangeConfig> ipRangeConfigs ) throws ServiceException
	{
		// Ranges are compared as exact strings, so different spellings of the same network count
		// as distinct.
		if ( ipRangeConfigs.stream()
				.anyMatch( config -> config.ipRange.equals( ipRangeConfig.ipRange ) ) )
		{
			throw new ServiceException( PROMSG_AWSWAF_IP_RANGE.getCode(), "Not unique IP Range" );
		}
	}


	@Override
	public int getPhase()
	{
		return 0;
	}

}
