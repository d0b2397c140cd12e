package com.renbebex.assistant.vision

import android.graphics.Bitmap
import android.graphics.Rect
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * Piirre-vastintaan (template matching) perustuva kuvantunnistus.
 *
 * Algoritmi: normalisoitu ristikorrelaatio harmaasävyille, kolmivaiheinen haku:
 *  1) karkea skannaus alanäytteistetyssä kuvassa + integraalikuva-tilastot (nopea)
 *  2) pienen ikkunan tarkentava haku täydellä (skaalatulla) resoluutiolla
 *  3) limittäisten osumien poisto päällekkäisyysosuuden perusteella
 */
object TemplateMatcher {

    data class Match(val x: Int, val y: Int, val score: Double, val w: Int, val h: Int)

    /**
     * Etsii template-kuvan [screen]-kuvasta kohdat, joissa vastaavuus on >= [threshold].
     * [region] rajaa haun suorakaiteeseen (esim. yläpalkki). Palauttaa enintään
     * [maxResults] kynnyksen ylittävää, eri kohdissa olevaa osumaa, paras ensin järjestettynä.
     */
    fun findMatches(
        screen: Bitmap,
        template: Bitmap,
        threshold: Double,
        region: Rect?,
        maxResults: Int = 5,
    ): List<Match> {
        if (screen.width < template.width || screen.height < template.height) return emptyList()

        val roi = if (region != null) {
            Rect(
                region.left.coerceIn(0, screen.width - 1),
                region.top.coerceIn(0, screen.height - 1),
                // The screen's edge wins over the one-pixel minimum, so a region past the edge
                // is too small for the template and gives no match.
                region.right.coerceAtLeast(region.left + 1).coerceAtMost(screen.width),
                region.bottom.coerceAtLeast(region.top + 1).coerceAtMost(screen.height),
            ).also { r ->
                if (r.width() < template.width || r.height() < template.height) return emptyList()
            }
        } else null

        /**
         * Cropping shifts the origin. Results get roi.left and roi.top added back at the end.
         */
        val scr = roi?.let { Bitmap.createBitmap(screen, it.left, it.top, it.width(), it.height()) } ?: screen
        // Isot kuvakaappaukset skaalataan alas niin, että kuva mahtuu noin 1920×3200
        // kokoon; templaatti skaalataan samalla kertoimella.
        val scale = maxOf(1, ceil(maxOf(scr.width / 1920.0, scr.height / 3200.0)).toInt())
        val sw = scr.width / scale
        val sh = scr.height / scale
        /**
         * The floor of 8 still fails later: coarseScan needs half-resolution blocks of at least 2
         * px, so tw or th below 16 yields no match.
         */
        val tw = maxOf(8, template.width / scale)
        val th = maxOf(8, template.height / scale)
        if (tw >= sw || th >= sh) return emptyList()

        val sGray = toGray(scr, sw, sh, scale)
        val tGray = toGray(template, tw, th, scale)

        // Karkea vaihe: puolen resoluution skannaus integraalikuvilla
        val coarseDown = 2
        val s2w = sw / coarseDown
        val s2h = sh / coarseDown
        val t2w = maxOf(4, tw / coarseDown)
        val t2h = maxOf(4, th / coarseDown)
        if (t2w >= s2w || t2h >= s2h) return emptyList()
        val sDown = downsample2(sGray, sw, sh, s2w, s2h)
        val tDown = downsample2(tGray, tw, th, t2w, t2h)

        // Alhainen kynnys karkealle vaiheelle, suodatetaan tarkentavassa vaiheessa
        val coarseHits = coarseScan(sDown, s2w, s2h, tDown, t2w, t2h)
        /**
         * Coarse coordinates are doubled back to full scale. The ±10 px refine window covers the 2
         * px coarse step and the sampling loss.
         */
        if (coarseHits.isEmpty()) return emptyList()

        // Tarkentava vaihe: täysi resoluutio pienessä ikkunassa
        val refined = coarseHits.mapNotNull { (cx, cy) ->
            refine(sGray, sw, sh, tGray, tw, th, cx * coarseDown, cy * coarseDown)
        }.sortedByDescending { it.third }

        // Erillisyysvaatimus, kynnyksen ylittäjät vasta täällä (tarkassa tilassa)
        val picked = ArrayList<Pair<Int, Int>>()
        val results = ArrayList<Match>()
        for ((x, y, score) in refined) {
            // The threshold applies only to the refined score. Coarse hits pass at 0.45.
            if (score < threshold) continue
            val overlaps = picked.any { (px, py) ->
                val ix = minOf(x + tw, px + tw) - maxOf(x, px)
                val iy = minOf(y + th, py + th) - maxOf(y, py)
                // Both boxes are tw×th, so this is intersection over union above 0.45: union is
                // 2·tw·th minus the intersection. A hit shifted half a width sideways has IoU 1/3
                // and is kept as a separate match.
                ix > 0 && iy > 0 && ix * iy > (tw * th * 2 - ix * iy) * 0.45
            }
            if (!overlaps) {
                picked.add(x to y)
                // Reported width and height are tw·scale and th·scale, which can differ from the
                // template's own size because of flooring and the minimum of 8.
                results.add(Match(x * scale, y * scale, score, tw * scale, th * scale))
                if (results.size >= maxResults) break
            }
        }
        // Muunnetaan takaisin täyden kuvan koordinaatistoon ROI:n siirrolla
        return if (roi != null) results.map { it.copy(x = it.x + roi.left, y = it.y + roi.top) } else results
    }

    private fun toGray(bmp: Bitmap, w: Int, h: Int, scale: Int): FloatArray {
        val arr = FloatArray(w * h)
        val pixels = IntArray(bmp.width * bmp.height)
        bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        for (y in 0 until h) for (x in 0 until w) {
            // Nearest-neighbour sampling of every scale-th pixel. The clamp keeps indices inside
            // the bitmap when a minimum size of 8 stretches past it.
            val p = pixels[(y * scale).coerceIn(0, bmp.height - 1) * bmp.width
                + (x * scale).coerceIn(0, bmp.width - 1)]
            val r = (p shr 16) and 0xFF
            val g = (p shr 8) and 0xFF
            val b = p and 0xFF
            // Rec. 601 luma weights, giving 0..1. Alpha is ignored.
            arr[y * w + x] = (r * 299 + g * 587 + b * 114) / 1000f / 255f
        }
        return arr
    }

    private fun downsample2(src: FloatArray, sw: Int, sh: Int, dw: Int, dh: Int): FloatArray {
        val out = FloatArray(dw * dh)
        for (y in 0 until dh) for (x in 0 until dw) {
            // Keeps the top-left pixel of each 2×2 block without averaging.
            out[y * dw + x] = src[(y * 2) * sw + x * 2]
        }
        return out
    }

    /**
     * Karkea skannaus: normalisoitu korrelaatio käyttäen integraalikuvaa
     * keskiarvojen nopeaan laskentaan, 2 px askelin kumpaakin akselia pitkin.
     * Palauttaa enintään 15 parasta ehdokasta.
     */
    private fun coarseScan(
        s: FloatArray, sw: Int, sh: Int, t: FloatArray, tw: Int, th: Int,
    ): List<Pair<Int, Int>> {
        // Template jaetaan 4×4 lohkoon, joiden keskiarvoja verrataan ikkunan lohkoihin.
        val grid = 4
        val bw = tw / grid; val bh = th / grid
        if (bw < 2 || bh < 2) return emptyList()
        val tBlocks = FloatArray(grid * grid) { idx ->
            val by = idx / grid; val bx = idx % grid
            var sum = 0f
            for (y in 0 until bh) for (x in 0 until bw)
                sum += t[(by * bh + y) * tw + bx * bw + x]
            sum / (bw * bh)
        }
        val tMean = tBlocks.average().toFloat()
        var tVar = 0f
        for (v in tBlocks) tVar += (v - tMean) * (v - tMean)
        if (tVar < 1e-6f) return emptyList() // tyhjä/yhtenäinen templaatti
        // tNorm has unit length, so corr becomes the Pearson correlation of the 16 block means, in
        // [-1, 1].
        val tNorm = FloatArray(tBlocks.size) { (tBlocks[it] - tMean) / sqrt(tVar) }

        val iw = sw + 1
        // One extra zero row and column, so any block sum over [x1,x2)×[y1,y2) takes four lookups
        // with no edge checks.
        val integral = FloatArray(iw * (sh + 1))
        for (y in 0 until sh) {
            var rowSum = 0f
            for (x in 0 until sw) {
                rowSum += s[y * sw + x]
                integral[(y + 1) * iw + (x + 1)] = integral[y * iw + (x + 1)] + rowSum
            }
        }

        val step = 2
        // The best position of each cell, keyed by the cell, in the order cells were first seen.
        val out = LinkedHashMap<Long, Pair<Int, Int>>()
        // Pidetään talteen paras per ruutu, jotta puhtaalla kentällä ei nouse satoja jäljitelmiä
        val bestPerCell = HashMap<Long, Float>()
        for (y in 0..(sh - th) step step) for (x in 0..(sw - tw) step step) {
            // Ikkunan lohkokeskiarvot integraalikuvasta
            val sBlocks = FloatArray(grid * grid)
            var sMean = 0f
            for (by in 0 until grid) {
                val y1 = y + by * bh; val y2 = y1 + bh
                for (bx in 0 until grid) {
                    val x1 = x + bx * bw; val x2 = x1 + bw
                    val v = integral[y2 * iw + x2] - integral[y1 * iw + x2] -
                        integral[y2 * iw + x1] + integral[y1 * iw + x1]
                    sBlocks[by * grid + bx] = v / (bw * bh)
                    sMean += v / (bw * bh)
                }
            }
            sMean /= sBlocks.size
            var sVar = 0f
            for (i in sBlocks.indices) { val d = sBlocks[i] - sMean; sVar += d * d }
            // A flat window has no correlation and would divide by zero.
            if (sVar < 1e-6f) continue
            var corr = 0f
            for (i in sBlocks.indices)
                corr += ((sBlocks[i] - sMean) / sqrt(sVar)) * tNorm[i]
            if (corr > 0.45f) {
                // Packs the 8×8 cell of the half-resolution image into one key: row in the high
                // bits, column in the low 20 bits.
                val key = ((y / (step * 4)).toLong() shl 20) or (x / (step * 4)).toLong()
                val prev = bestPerCell[key]
                if (prev == null || corr > prev) {
                    bestPerCell[key] = corr
                    // A better position replaces the cell's earlier one, so each cell gives one
                    // candidate, ordered by the cell's best score.
                    out[key] = x to y
                }
            }
        }
        return out.entries.sortedByDescending { bestPerCell[it.key] }.map { it.value }
            .take(15)
    }

    /** Täysiresoluutio-kohdistus pienessä ±10 px ikkunassa karkeasta pisteestä. */
    private fun refine(
        s: FloatArray, sw: Int, sh: Int, t: FloatArray, tw: Int, th: Int, cx: Int, cy: Int,
    ): Triple<Int, Int, Double>? {
        // Harvennettu vertailu (joka 2. kuvapiste) riittää tarkentamiseen ja nopeuttaa
        val stepT = 2
        // Every second pixel per axis: n = ceil(tw/2)·ceil(th/2) samples.
        val tsx = (0 until tw step stepT).toList()
        val tsy = (0 until th step stepT).toList()
        val n = tsx.size * tsy.size
        val tSub = FloatArray(n); var k = 0
        var tSum = 0f
        for (yy in tsy) for (xx in tsx) { val v = t[yy * tw + xx]; tSub[k++] = v; tSum += v }
        val tMean = tSum / n
        var tVar = 0.0
        for (i in 0 until n) { val d = tSub[i] - tMean; tVar += d * d }
        if (tVar < 1e-6) return null

        var best = Triple(cx, cy, Double.NEGATIVE_INFINITY)
        val range = 10
        for (dy in -range..range) for (dx in -range..range) {
            val x = cx + dx; val y = cy + dy
            // Skips offsets where the template would leave the image.
            if (x < 0 || y < 0 || x + tw > sw || y + th > sh) continue
            var sSum = 0.0
            for (yy in tsy) { val row = (y + yy) * sw; for (xx in tsx) sSum += s[row + x + xx] }
            val sMean = sSum / n
            var sVar = 0.0; var cross = 0.0
            var kk = 0
            for (yy in tsy) { val row = (y + yy) * sw; for (xx in tsx) {
                val sv = s[row + x + xx] - sMean; val tv = tSub[kk++] - tMean
                sVar += sv * sv; cross += tv * sv
            } }
            if (sVar < 1e-6) continue
            val score = cross / sqrt(tVar * sVar)
            if (score > best.third) best = Triple(x, y, score)
        }
        if (best.third.isNaN()) return null
        // The clamp absorbs floating-point rounding just outside ±1.
        return Triple(best.first, best.second, best.third.coerceIn(-1.0, 1.0))
    }
}
