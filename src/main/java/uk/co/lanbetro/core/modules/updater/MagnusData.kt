/*
 * Bundles the parsed sections, FAQ groups, icons and pages into one read-only result.
 */
package uk.co.lanbetro.core.modules.updater

class MagnusData(
	val sections: List<MagnusSection>,
	val faqs: List<MagnusFaqs>,
	val icons: List<MagnusIcon>,
	val pages: List<MagnusPage>
)
