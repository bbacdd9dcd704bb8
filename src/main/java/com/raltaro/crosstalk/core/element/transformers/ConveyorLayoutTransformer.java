/*
 * Lays out conveyor entities on a grid, one row per panel. Entities selected by the inherited
 * shouldTransformEntity are read as XTdeMFP, ordered by unit number and grouped by panel number.
 * Each conveyor then gets an X from its position within its panel and a Y from its panel number,
 * both in steps of 1500.
 */
package com.raltaro.crosstalk.core.element.transformers;

import com.raltaro.crosstalk.core.context.entity.XTdeMFP;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.crosstalk.core.element.transformer.AbstractTransformer;
import org.crosstalk.core.exception.XTProcessingException;
import org.crosstalk.utility.common.IdentifierUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConveyorLayoutTransformer extends AbstractTransformer {

	// ----------------------------
	//          Constants
	// ----------------------------

	private static final long serialVersionUID = 1L;
	
	/* Logging */
	private static final Logger logger = LoggerFactory.getLogger(ConveyorLayoutTransformer.class);

	public static final String TYPE = "Transformer-ConveyorLayout";

	// ----------------------------
	//         Construction
	// ----------------------------

	public ConveyorLayoutTransformer() {
		this(IdentifierUtility.generateRandomIdentifier());
	}

	public ConveyorLayoutTransformer(String id) {
		super(id, TYPE);
	}

	// ----------------------------
	//     Operation/Execution
	// ----------------------------

	@Override
	protected void transform() throws XTProcessingException {
		logger.info("Laying out conveyors by desk.");

		// groupingBy keeps encounter order inside each list, so the sort before it leaves every
		// panel's list ordered by unit number.
		Map<Integer, List<XTdeMFP>> conveyors = context.getAll().stream()
				.filter(this::shouldTransformEntity)
				.map(xtEntity -> xtEntity.as(XTdeMFP.class))
				.sorted((mfp0, mfp1) -> mfp0.getUnitNumber() - mfp1.getUnitNumber())
				.collect(Collectors.groupingBy(e -> e.getPanelNumber()));

		conveyors.keySet().stream().sorted().forEach(panelNr -> {
			List<XTdeMFP> panelConveyors = conveyors.get(panelNr);
			
			// Each row's Y is the panel number times 1500, so panel 3 lies at Y 4500.
			double panelOffset = (panelNr * 1500d);

			for (int i=0; i<panelConveyors.size(); i++) {
		    	XTdeMFP conveyor = panelConveyors.get(i);

		    	// X comes from the list index, not the unit number. Units 4, 9 and 12 of one panel
		    	// land at X 0, 1500 and 3000, with no gaps.
		    	conveyor.asGeometry()
		    			.setPosX(i * 1500d)
		    			.setPosY(panelOffset);
		    }
		});
	}
}
