package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;

import org.simpleframework.xml.Element;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Accessors(fluent = true)
public abstract class AbstractServiceRequest extends AbstractMessage {

	@Element(name = "POSdata", required = false)
	@Builder.Default
	private PosData posData = new PosData();
;
	/**
	 Deze tag is bestemd om er "private" data
	 in te plaatsen en is dus geheel vrij van invulling.
	 */
	@Element(name = "PrivateData", required = false)
	private PrivateData privateData;
}
