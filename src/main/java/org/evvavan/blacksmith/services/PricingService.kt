package org.evvavan.blacksmith.services

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import de.btobastian.javacord.DiscordAPI

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.util.zip.GZIPOutputStream

import kotlin.math.max
import kotlin.math.roundToInt

import net.lanrelor.util.get
import net.lanrelor.util.getDoubleProperty
import net.lanrelor.util.getLongProperty
import net.lanrelor.util.getPathProperty
import net.lanrelor.util.getStringProperty

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

import org.evvavan.blacksmith.appendToFile
import org.evvavan.blacksmith.data.Card
import org.evvavan.blacksmith.data.CardList
import org.evvavan.blacksmith.data.SetList
import org.evvavan.blacksmith.data.Statistics
import org.evvavan.blacksmith.getForgeServerChannel

/**
 * A shared logger for this package, named after PricingService.
 */
internal val log: Logger = LogManager.getLogger(PricingService::class.java)

class PricingService(api: DiscordAPI) : Service(api) {

	fun updatePriceData() {
		submitWork {
			generatePriceFile()
			val forgeServerChannel = getForgeServerChannel(getStringProperty("forgeServerAnnouncementChannelName"), api)
			forgeServerChannel?.sendMessage("New price data is available to download through Forge!")
		}
	}

	/** A class that pairs the name of an edition to the Scryfall API URI that contains that sets card list. */
	private data class Edition(val name: String, val code: String, var apiSet: String = "")

	/** Call to the Scryfall API to get the latest available card prices and generate a Forge pricing file. */
	private fun generatePriceFile() {
		log.info("Starting price file generation")
		val startTime = System.currentTimeMillis()

		// A temporary file left by a run that failed midway is not appended to
		Files.deleteIfExists(getPathProperty("priceFile").parent.resolve("all-prices.txt.tmp"))
		val scryfallSets = getScryfallSets(readEditionsFiles())

		scryfallSets.forEach { set ->
			log.info("Processing set: ${set.name}")
			val cards = getScryfallCards(set)

			if (cards.size > 1) cards.sortBy { it.collectorNumber }
			// Cards sharing a name within a set get a 1-based index by collector-number order, so
			// three printings become "(1)", "(2)", "(3)"; a name printed once keeps index 0 and
			// gets no suffix.
			cards.filter { card -> cards.count { it.name == card.name } > 1 }.forEach {
				it.duplicateIndex = (cards.subList(0, cards.indexOf(it)).count { card -> card.name == it.name }) + 1
			}

			val priceData = mutableListOf<String>()

			cards.forEach {
				var price = 0

				when {
					// Prices are stored in whole cents, rounded; USD wins over EUR, which wins over
					// tix, and the latter two are scaled by configured rates. For example, 0.25 EUR
					// at rate 1.2 gives 30.
					it.prices.usd != null -> price = (it.prices.usd!! * 100).roundToInt()
					it.prices.eur != null -> price = (it.prices.eur!! * getDoubleProperty("euroConversionRate") * 100).roundToInt()
					it.prices.tix != null -> price = (it.prices.tix!! * getDoubleProperty("tixConversionRate") * 100).roundToInt()
				}

				// Cards with no price, or one that rounds to zero cents, are left out of the
				// file.
				if (price != 0) {
					var name = it.name
					if (it.duplicateIndex > 0) name += " (${it.duplicateIndex})"

					val output = "$name|${set.code}=${price}"
					// Identical name, set and price lines are written once per set.
					if (!priceData.contains(output)) priceData += output
				}
			}

			// Each set's lines are appended to a temporary file, so the live price file is
			// replaced only after every set has been processed.
			appendToFile(getPathProperty("priceFile").parent.resolve("all-prices.txt.tmp"), priceData.joinToString("\n"))
		}

		// back up the old price file and move the new one into place
		val pricingFilePath = getPathProperty("priceFile")
		val pricingBackupFolder = pricingFilePath.parent.resolve("price-backups")

		/**
		 * The backup name carries the current millisecond time, so each run keeps its own copy;
		 * the existing file is moved out before the new one takes its name.
		 */
		if (Files.exists(pricingFilePath)) Files.move(pricingFilePath, Files.createDirectories(pricingBackupFolder).resolve("all-prices-${System.currentTimeMillis()}.txt"))
		Files.move(getPathProperty("priceFile").parent.resolve("all-prices.txt.tmp"), getPathProperty("priceFile"))

		val priceFileTime = System.currentTimeMillis() - startTime
		val endTime = System.currentTimeMillis()
		/**
		 * Sums the compressed sizes logged by saveDataSizeStatistics during this run, matching
		 * rows whose timestamp lies between the start and end times.
		 */
		val scryfallBytesProcessed = Files.readAllLines(Statistics.scryfallBytesFile)
			.filter { (startTime <= it.split("\t")[0].toLong() && endTime >= it.split("\t")[0].toLong())	}
			.sumBy { it.split("\t")[1].toInt() }

		appendToFile(Statistics.pricesFile,"${System.currentTimeMillis()}\t$priceFileTime\t$scryfallBytesProcessed")
		log.info("Price file generation complete")
	}

	/** Parses all the individual edition files into a list of edition names and codes. */
	private fun readEditionsFiles(): List<Edition> {
		val editionsFolder = getPathProperty("repositoryDirectory").resolve("forge-gui").resolve("res").resolve("editions")
		val editions = mutableListOf<Edition>()

		Files.list(editionsFolder).use { stream ->
			stream.forEach {
				var name = ""
				var code = ""

				Files.readAllLines(it).forEach { line ->
					if (line.startsWith("Name=")) name = mapName(line.substring("Name=".length))
					if (line.startsWith("Code=")) code = line.substring("Code=".length)
				}
				// An edition file lacking a Name or Code line still yields an entry, with that
				// field left empty.
				editions += Edition(name, code)
			}
		}

		return editions
	}

	/** Call the Scryfall API /sets endpoint and return the editions found there, with the URL of each sets card list. */
	private fun getScryfallSets(editions: List<Edition>): List<Edition> {
		log.info("Getting set data from Scryfall")

		val scryfallData = get("${getStringProperty("scryfallApiUrl")}/sets").body
		saveDataSizeStatistics(scryfallData)

		val mapper = getJSONObjectMapper()
		val setListData =  mapper.readValue<SetList>(scryfallData)

		val scryfallSets = mutableListOf<Edition>()
		editions.forEach { edition ->
			val set = setListData.sets.firstOrNull { it.name == edition.name }
			if (set != null) {
				edition.apiSet = set.searchUri
				scryfallSets += edition
			}
		}

		log.info("Received and parsed set data from Scryfall")

		return scryfallSets
	}

	/** Call the Scryfall API to get the given sets card list. */
	private fun getScryfallCards(set: Edition): MutableList<Card> {
		var hasMore = true
		var url = set.apiSet
		val mapper = getJSONObjectMapper()
		var pageNumber = 1
		val cards = mutableListOf<Card>()

		while (hasMore) {
			// Sleeps before every request, including the first page, so consecutive Scryfall calls
			// are spaced by at least the interval.
			Thread.sleep(scryfallApiInterval)

			log.debug("Getting Scryfall set '${set.name}' (Page ${pageNumber++})")
			val scryfallData = get(url).body
			saveDataSizeStatistics(scryfallData)

			val scryfallCardList = mapper.readValue<CardList>(scryfallData)
			cards += scryfallCardList.cards
			hasMore = scryfallCardList.hasMore

			// Scryfall pages the results; nextPage is expected whenever hasMore is true.
			if (hasMore) url = scryfallCardList.nextPage!!
		}

		return cards
	}

	/** Generate a Jackson object mapper that ignores unknown properties. */
	private fun getJSONObjectMapper(): ObjectMapper {
		val mapper = jacksonObjectMapper()
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
		return mapper
	}

	/** Scryfall and Forge don't agree on some edition names. */
	private fun mapName(name: String) = when(name) {
		"Masterpiece Series - Amonkhet" -> "Amonkhet Invocations"
		"Vanguard" -> "Magic Online Avatars"
		"Time Spiral \"Timeshifted\"" -> "Time Spiral Timeshifted"
		"Commander" -> "Commander 2011"
		"Masterpiece Series - Kaladesh" -> "Kaladesh Inventions"
		else -> name
	}

	/** Delay between Scryfall API requests, at least one second. */
	private val scryfallApiInterval: Long get() {
		// The configured value is raised to 1000 ms if it is set lower.
		return max(1000L, getLongProperty("scryfallApiInterval"))
	}
	/** Records the compressed and uncompressed size of received Scryfall data for statistical purposes. */
	private fun saveDataSizeStatistics(data: String) {
		val outputStream = ByteArrayOutputStream()
		val gzipOutputStream = GZIPOutputStream(outputStream)
		gzipOutputStream.write(data.toByteArray())
		// The GZIP stream must be closed before the size is read, so the compressed trailer is
		// counted.
		gzipOutputStream.close()
		// Row format is time, compressed bytes, raw bytes, separated by tabs.
		appendToFile(Statistics.scryfallBytesFile, "${System.currentTimeMillis()}\t${outputStream.size()}\t${data.toByteArray().size}")
	}
}
