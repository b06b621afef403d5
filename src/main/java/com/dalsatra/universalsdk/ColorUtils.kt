/*
 * Converts colors between CIE XYZ, CIELab, CIELuv, LCh, linear RGB, sRGB and CMYK. It measures Lab
 * color differences with the ΔE76, CIE94, CIEDE2000 and CMC formulas, and turns 10 nm spectral
 * reflectance into XYZ or optical density. All functions sit in the companion object, keep no
 * state between calls and pass colors as plain DoubleArray or IntArray values. The RGB and sRGB
 * routes chain buildRgbToXyzMatrix, matrix inversion and the Bradford adaptation in adaptXyz. The
 * CMYK routes adapt to a fixed D50 white, go through Lab and interpolate in lookup tables, which
 * the Context overloads read from raw resources on every call. Where a public function checks
 * sizes, a wrong size returns an empty or all-zero array, or NaN, instead of throwing.
 */
package com.dalsatra.universalsdk

import androidx.annotation.Size
import com.dalsatra.universalsdk.internal.SpectralWeightsDensity10
import com.dalsatra.universalsdk.internal.SpectralWeightsXyz10
import java.io.BufferedReader
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Collection of functions related with color processing.
 */
class ColorUtils {

    /**
     * Members live in the companion object, so they are called as ColorUtils.name without an
     * instance. No member keeps fields, so each call works from its arguments and the tables it
     * reads.
     */
    companion object {

        /**
         * Converts XYZ (CIE 1931) color to CIELab color space.
         * @param xyz XYZ (CIE 1931) color array
         * @param xyzRef Reference white of XYZ (CIE 1931) color array
         * @return The color in CIELab color space
         */
        fun xyzToLab(
            @Size(3) xyz : DoubleArray,
            @Size(3) xyzRef : DoubleArray
        ): DoubleArray {
            // A wrong length yields an empty array instead of an exception, so callers must check
            // the result size before indexing it.
            if (xyz.size != 3 || xyzRef.size != 3)
                return DoubleArray(0)

            val f = DoubleArray(3)
            val t = DoubleArray(3)
            for (i in xyz.indices) {
                // Each component is divided by the matching white component, so an input equal to
                // the white gives t = 1 in all three channels. A zero white component yields
                // Infinity or NaN, and values above the white are not clipped.
                t[i] = xyz[i] / xyzRef[i]

                // The threshold is the CIE epsilon (6/29)³ ≈ 0.008856. Above it the cube root is
                // used; below it the linear segment (kappa·t + 16)/116 with kappa ≈ 903.3 is used.
                // The two branches meet at the threshold, so f stays continuous.
                if (t[i] > 0.008856451679035631)
                    f[i] = Math.pow(t[i], 0.3333333333333333)
                else
                    f[i] = (903.2962962962963 * t[i] + 16) / 116
            }

            // Worked example: xyz equal to xyzRef gives f = (1, 1, 1), so L = 116 − 16 = 100 and a
            // = b = 0. A neutral grey with Y/Yw = 0.18 gives f ≈ 0.5646 and L ≈ 49.5.
            val l = 116 * f[1] - 16
            val a = (f[0] - f[1]) * 500
            val b = (f[1] - f[2]) * 200
            return doubleArrayOf(l, a, b)
        }

        /**
         * Constraints XYZ (CIE 1931) color values to the [0, reference] range.
         * @param xyz XYZ (CIE 1931) color array to constraint.
         * @param xyzRef Reference white of XYZ (CIE 1931) color array
         * @return Contstrained XYZ (CIE 1931) color array, where values are bound to [0, reference] range.
         */
        fun clipXyz(
            @Size(3) xyz: DoubleArray,
            @Size(3) xyzRef: DoubleArray
        ): DoubleArray {
            // Same length rule as xyzToLab. On valid input the array passed in is changed in place
            // and the same instance is returned, so callers that need the original values must
            // copy it first.
            if (xyz.size != 3 || xyzRef.size != 3)
                return DoubleArray(0)

            for (i in xyz.indices) {
                // Each channel is clamped on its own: with white (0.9642, 1, 0.8249), input (−0.1,
                // 1.2, 0.5) becomes (0, 1, 0.5).
                xyz[i] = when {
                    xyz[i] < 0 -> 0.0
                    xyz[i] > xyzRef[i] -> xyzRef[i]
                    else -> xyz[i]
                }
            }

            return xyz
        }

        /**
         * Converts CIELAB colors to XYZ (CIE 1931) color space.
         * @param lab CIELAB color array
         * @param xyzRef Reference white of XYZ (CIE 1931) color array
         * @return The color in XYZ (CIE 1931) color space
         */
        fun labToXyz(
            @Size(3) lab : DoubleArray,
            @Size(3) xyzRef : DoubleArray
        ) : DoubleArray {

            if (lab.size != 3 || xyzRef.size != 3) {
                return DoubleArray(0)
            }

            // Inverts the Lab formulas: fy comes from L, then a and b shift it to fx and fz.
            // Example: L = 50, a = b = 0 gives fx = fy = fz = 66/116 ≈ 0.569.
            val fy = (lab[0] + 16) / 116;
            val fx = fy + lab[1] / 500;
            val fz = fy - lab[2] / 200;

            // X and Z test the cubed value against epsilon. They take the cube when it lies on the
            // curved part and the linear inverse (116f − 16)/kappa otherwise.
            val xr =
                if(Math.pow(fx, 3.0) > 0.008856451679035631)
                    Math.pow(fx, 3.0)
                else
                    (116 * fx - 16) / 903.2962962962963

            // Y is chosen on L instead of fy³. L = 8 is kappa·epsilon, where both pieces agree, so
            // L = 50 gives yr = 0.569³ ≈ 0.184 and L = 8 gives yr ≈ 0.00886 on either branch.
            val yr =
                if(lab[0] > 8)
                    Math.pow(fy, 3.0)
                else
                    lab[0] / 903.2962962962963

            val zr =
                if(Math.pow(fz, 3.0) > 0.008856451679035631)
                    Math.pow(fz, 3.0)
                else
                    (116 * fz - 16) / 903.2962962962963

            // The ratios are scaled by the white, so the result uses the same scale as xyzRef;
            // labToXyz(xyzToLab(v, w), w) returns v up to rounding.
            val x = xr * xyzRef[0];
            val y = yr * xyzRef[1];
            val z = zr * xyzRef[2];
            return doubleArrayOf(x, y, z)
        }

        /**
         * Computes color difference dE76.
         * @param lab1 CIELAB color 1
         * @param lab2 CIELAB color 2
         * @return Color difference
         */
        fun deltaE76(
            @Size(3) lab1: DoubleArray,
            @Size(3) lab2: DoubleArray
        ): Double {
            // Returns NaN for wrong lengths; NaN carries through any arithmetic done with the
            // result and compares false against every threshold.
            if (lab1.size != 3 || lab2.size != 3)
                return Double.NaN

            var delta = 0.0

            // Plain Euclidean distance in Lab: (50, 0, 0) against (53, 4, 0) gives √(9 + 16) = 5.
            for (i in 0..2) {
                delta += Math.pow(lab2[i] - lab1[i], 2.0)
            }

            return Math.sqrt(delta)
        }

        /**
         * Computes color difference dE94.
         * @param lab1 CIELAB color 1
         * @param lab2 CIELAB color 2
         * @param kL L paramter
         * @param k1 K1 paramter
         * @param k2 K2 parameter
         * @return Color difference
         */
        fun deltaE94(
            @Size(3) lab1: DoubleArray,
            @Size(3) lab2: DoubleArray,
            kL: Double,
            k1: Double,
            k2: Double
        ): Double {
            if (lab1.size != 3 || lab2.size != 3)
                return Double.NaN

            // Differences are lab1 minus lab2; the sign does not matter because each term is
            // squared.
            val deltaL = lab1[0] - lab2[0]
            val a1 = lab1[1]
            val deltaA = a1 - lab2[1]
            val b1 = lab1[2]
            val deltaB = b1 - lab2[2]
            // The chroma of each color is the length of its (a, b) vector.
            val ca1 = Math.sqrt(a1.pow(2.0) + b1.pow(2.0))
            val ca2 = Math.sqrt(lab2[1].pow(2.0) + lab2[2].pow(2.0))
            val deltaCa = ca1 - ca2
            // deltaHa is already ΔH², computed as Δa² + Δb² − ΔC², so below it is divided by sh²
            // without being squared again.
            val deltaHa = deltaA.pow(2.0) + deltaB.pow(2.0) - deltaCa.pow(2.0)

            // The weighting uses only lab1's chroma, so lab1 acts as the reference. Swapping the
            // two colors can change the result when their chromas differ.
            val sc = 1.0 + k1 * ca1
            val sh = 1.0 + k2 * ca1

            // The * 1.0 factors do not change the values. Example with the deltaE94G constants:
            // equal L and hue, with C 20 against 30, gives sc = 1 + 0.045·20 = 1.9, ΔH² = 0 and ΔE
            // = 10/1.9 ≈ 5.26.
            return Math.sqrt(
                (deltaL / (kL * 1.0)).pow(2.0) +
                (deltaCa / (sc * 1.0)).pow(2.0) +
                (deltaHa) / (sh * 1.0).pow(2.0)
            )
        }

        /**
         * Computes color difference dE94G.
         * @param lab1 CIELAB color 1
         * @param lab2 CIELAB color 2
         * @return Color difference
         */
        fun deltaE94G(
            @Size(3) lab1: DoubleArray,
            @Size(3) lab2: DoubleArray
        ) : Double {
            // kL = 1, K1 = 0.045 and K2 = 0.015 are the CIE94 graphic-arts constants. The result
            // inherits deltaE94's size check and its dependence on lab1's chroma.
            val kL = 1.0
            val k1 = 0.045
            val k2 = 0.015

            return deltaE94(lab1, lab2, kL, k1, k2)
        }

        /**
         * Computes color difference dE94T.
         * @param lab1 CIELAB color 1
         * @param lab2 CIELAB color 2
         * @return Color difference
         */
        fun deltaE94T(
            @Size(3) lab1: DoubleArray,
            @Size(3) lab2: DoubleArray
        ) : Double {
            // kL = 2, K1 = 0.048 and K2 = 0.014 are the CIE94 textile constants. Doubling kL
            // halves the weight of a lightness difference, so ΔL = 4 alone gives 2 instead of 4.
            val kL = 2.0
            val k1 = 0.048
            val k2 = 0.014

            return deltaE94(lab1, lab2, kL, k1, k2)
        }

        /**
         * Computes color difference dE00.
         * @param lab1 CIELAB color 1
         * @param lab2 CIELAB color 2
         * @param kL L paramter
         * @param kC C parameter
         * @param kH H parameter
         * @return Color difference
         */
        fun deltaE00(
            @Size(3) lab1: DoubleArray,
            @Size(3) lab2: DoubleArray,
            kL: Double = 1.0,
            kC: Double = 1.0,
            kH: Double = 1.0
        ) : Double{

            // There is no length check here: arrays shorter than 3 throw
            // ArrayIndexOutOfBoundsException instead of returning NaN. The defaults kL = kC = kH =
            // 1 give the standard CIEDE2000 weighting.
            val cIni1 = Math.sqrt(lab1[1].pow(2.0) + lab1[2].pow(2.0))
            val cIni2 = Math.sqrt(lab2[1].pow(2.0) + lab2[2].pow(2.0))
            val cBar = (cIni2 + cIni1) / 2
            val cBar7 = cBar.pow(7.0)
            // G stretches the a axis for near-neutral colors. As cBar approaches 0, G approaches
            // 0.5; at cBar = 25 the root is √0.5 ≈ 0.707 and G ≈ 0.146; for large chroma G
            // approaches 0.
            val G = 0.5 * (1 - Math.sqrt(cBar7 / (cBar7 + 25.0.pow(7.0))))
            val aPrime1 = (1.0 + G) * lab1[1]
            val aPrime2 = (1.0 + G) * lab2[1]
            val cHat1 = Math.sqrt(aPrime1.pow(2.0) + lab1[2].pow(2.0))
            val cHat2 = Math.sqrt(aPrime2.pow(2.0) + lab2[2].pow(2.0))
            val denominator = cHat1 * cHat2
            // When either adjusted chroma is zero, the hue of that color is undefined. This flag
            // later forces the hue difference to 0 and replaces the mean hue with the sum of the
            // two angles.
            val chromaProductIsZero = denominator == 0.0

            // atan2 returns a value in (−π, π], so negative angles are moved into [0, 2π).
            var TiPrime1 = Math.atan2(lab1[2], aPrime1)
            if (TiPrime1 < 0.0)
                TiPrime1 += 2.0 * Math.PI

            // A color with a' = b = 0 has no hue. Its angle is pinned to 0 because atan2 of signed
            // zeros can return π or −0 depending on the signs.
            if (Math.abs(aPrime1) + Math.abs(lab1[2]) == 0.0)
                TiPrime1 = 0.0

            var TiPrime2 = Math.atan2(lab2[2], aPrime2)
            if (TiPrime2 < 0.0)
                TiPrime2 += 2.0 * Math.PI

            if (Math.abs(aPrime2) + Math.abs(lab2[2]) == 0.0)
                TiPrime2 = 0.0

            val deltaL = lab2[0] - lab1[0]
            val deltaC = cHat2 - cHat1
            // The hue difference is wrapped into [−π, π] so it takes the short way round: 350° and
            // 10° give −340°, which becomes +20°.
            var deltaTiPrime = TiPrime2 - TiPrime1

            deltaTiPrime = when {
                deltaTiPrime > Math.PI -> deltaTiPrime - 2.0 * Math.PI
                deltaTiPrime < -Math.PI -> deltaTiPrime + 2.0 * Math.PI
                else -> deltaTiPrime
            }

            if (chromaProductIsZero)
                deltaTiPrime = 0.0

            // ΔH' = 2·√(C'1·C'2)·sin(Δh'/2). With the zero-chroma flag set, both the angle and the
            // product are 0, so ΔH' is 0.
            val deltaDH = 2.0 * Math.sqrt(denominator) * Math.sin(deltaTiPrime / 2)

            val cHatBar = (cHat1 + cHat2) / 2
            val tiPrimeBarSum = TiPrime1 + TiPrime2
            val tiPrimeBar = tiPrimeBarSum / 2
            val tiPrimeDiff = Math.abs(TiPrime1 - TiPrime2)

            var hColor : Double = tiPrimeBar

            // When the angles are more than π apart, their plain average points the wrong way.
            // Half a turn is removed and a negative result wrapped back: 350° and 10° average to
            // 180° and become 0°, while 30° and 90° keep their average of 60°.
            if (tiPrimeDiff > Math.PI)
                hColor -= Math.PI

            if (hColor < 0.0)
                hColor += 2.0 * Math.PI

            if (chromaProductIsZero)
                // A zero chroma product means one color has a' = b = 0, so its angle was set to 0
                // above and the sum equals the other color's hue.
                hColor = tiPrimeBarSum

            val cBarPrime7 = cHatBar.pow(7.0)
            val lBar = (lab1[0] + lab2[0]) / 2
            val lBar50 = lBar - 50
            val lbarSquared = lBar50.pow(2.0)
            // SL grows with the distance of the mean L from 50. At L̄ = 50 it is 1; at L̄ = 70 it
            // is 1 + 0.015·400/√420 ≈ 1.293.
            val sL = 1.0 + 0.015 * lbarSquared / Math.sqrt(20 + lbarSquared)
            val sC = 1.0 + 0.045 * cHatBar
            // hColor is in radians, so π/6, π/30 and 63·π/180 are the 30°, 6° and 63° offsets of
            // the CIEDE2000 T term.
            val t = 1.0 - 0.17 * Math.cos(hColor - Math.PI / 6) +
                    0.24 * Math.cos(2.0 * hColor) +
                    0.32 * Math.cos(3.0 * hColor + Math.PI / 30) -
                    0.2 * Math.cos(4.0 * hColor - 63.0 * Math.PI / 180)

            val sH = 1.0 + 0.015 * cHatBar * t
            val pow25To7 = 25.0.pow(7.0)
            val chromaRatioRoot = Math.sqrt(cBarPrime7 / (cBarPrime7 + pow25To7))
            // RC approaches 2 for a very high mean chroma and 0 for neutrals; at C̄' = 25 it is
            // 2·√0.5 ≈ 1.414.
            val rC = 2.0 * chromaRatioRoot
            // The rotation term peaks at a hue of 275°. There the exponent is 0 and Δθ = π/6, so
            // RT = −sin(60°)·RC ≈ −0.866·RC; far from 275° the exponential shrinks Δθ and RT
            // toward 0.
            val deltaThetaRadians = Math.PI / 6 * Math.exp(-1.0 * ((hColor * 180 / Math.PI - 275) / 25.0).pow(2.0))
            val deltaThetaRadians2 = 2.0 * deltaThetaRadians
            val rT = -1.0 * Math.sin(deltaThetaRadians2) * rC

            val kL_kLSl = kL * sL
            val kC_kCSc = kC * sC
            val kH_kHSh = kH * sH
            val lComponent = (deltaL / kL_kLSl).pow(2.0)
            val cComponent = (deltaC / kC_kCSc).pow(2.0)
            val hComponent = (deltaDH / kH_kHSh).pow(2.0)
            // The RT cross term couples the chroma and hue differences. Identical inputs give 0 in
            // every component and a result of 0.
            val deltaE00Result = lComponent + cComponent + hComponent + rT * (deltaC / kC_kCSc) * (deltaDH / kH_kHSh)

            return Math.sqrt(deltaE00Result)
        }

        /**
         * Computes color difference DECMC.
         * @param lab1 CIELAB color 1
         * @param lab2 CIELAB color 2
         * @param l l factor
         * @param c c factor
         * @return Color difference
         */
        fun deltaECmc(
            @Size(3) lab1: DoubleArray,
            @Size(3) lab2: DoubleArray,
            l: Double,
            c: Double
        ) : Double {

            if (lab1.size != 3 || lab2.size != 3)
                return Double.NaN

            val deltaL = lab1[0] - lab2[0]
            val a1 = lab1[1]
            val deltaA = a1 - lab2[1]
            val b1 = lab1[2]
            val deltaB = b1 - lab2[2]
            val ca1 = Math.sqrt(a1.pow(2.0) + b1.pow(2.0))
            val ca2 = Math.sqrt(lab2[1].pow(2.0) + lab2[2].pow(2.0))
            val deltaCa = ca1 - ca2
            val deltaHa = deltaA.pow(2.0) + deltaB.pow(2.0) - deltaCa.pow(2.0)

            // Uses the hue of lab1 only, in radians, moved into [0, 2π) so it can be compared with
            // the 164°–345° band.
            val hRaw = Math.atan2(lab1[2], lab1[1])

            val h = when {
                hRaw >= 0.0 -> hRaw
                else -> hRaw + 2.0 * Math.PI
            }

            val c1Pow4 = ca1.pow(4.0)
            // F goes from 0 at zero chroma to nearly 1 at high chroma. With C = 0, SH = SC, so
            // only SC weights the hue of a neutral.
            val f = Math.sqrt(c1Pow4 / (c1Pow4 + 1900))
            // Hues from 164° to 345° inclusive use the 0.56/168° form of T; all other hues use the
            // 0.36/35° form. At h = 0, T = 0.36 + 0.4·cos 35° ≈ 0.688.
            val t = when {
                (h >= Math.toRadians(164.0) && h <= Math.toRadians(345.0)) -> {
                    0.56 + Math.abs(0.2 * Math.cos(h + Math.toRadians(168.0)))
                }
                else -> {
                    0.36 + Math.abs(0.4 * Math.cos(h + Math.toRadians(35.0)) )
                }
            }

            val SL = when {
                // Below L = 16, SL is held at 0.511. From 16 up it follows the rational form,
                // which also gives about 0.511 at L = 16, so the two pieces join.
                lab1[0] < 16.0 -> 0.511
                else -> (0.040975 * lab1[0])/ (1 + 0.01765 * lab1[0])
            }

            // SC is 0.638 for a neutral lab1 and rises with its chroma; at C = 50 it is 3.19/1.655
            // + 0.638 ≈ 2.566.
            val SC = ((0.0638 * ca1)/ (1 + 0.0131 * ca1)) + 0.638
            val SH = SC * (f * t + 1 - f)

            // l and c weight lightness and chroma as in the CMC l:c notation, for example 2 and 1
            // for acceptability; hue has no factor. As in deltaE94, deltaHa is already squared and
            // lab1 is the reference, so the result is not symmetric.
            val kL_kLSl = l * SL
            val kC_kCSc = c * SC
            val kH_kHSh = SH
            val lComponent = (deltaL / kL_kLSl).pow(2.0)
            val cComponent = (deltaCa / kC_kCSc).pow(2.0)
            val hComponent = deltaHa / (kH_kHSh).pow(2.0)
            val deltaECmcResult = lComponent + cComponent + hComponent

            return Math.sqrt(deltaECmcResult)
        }

        /**
         * Performs chromatic adaption.
         * @param xyzIn Input color XYZ (CIE 1931) color array
         * @param refIn Reference white for the color provided in xyzIn.
         * @param refOut Reference white of XYZ (CIE 1931) color array
         * @return Chromatic adapted color
         */
        fun adaptXyz(
            @Size(3) xyzIn: DoubleArray,
            @Size(3) refIn: DoubleArray,
            @Size(3) refOut: DoubleArray
        ): DoubleArray {
            if (xyzIn.size != 3 || refIn.size != 3 || refOut.size != 3)
                return DoubleArray(0)

            // The Bradford matrix maps XYZ to cone-like responses, in which adaptation becomes a
            // per-channel scale.
            val m = arrayOf(
                doubleArrayOf(0.8951, 0.2664, -0.1614),
                doubleArrayOf(-0.7502, 1.7135, 0.0367),
                doubleArrayOf(0.0389, -0.0685, 1.0296)
            )
            val scale = Array(3) { DoubleArray(3) }

            // Both whites go through the same matrix. The per-channel ratio of their responses
            // fills the diagonal of scale, and the off-diagonal entries stay 0.
            val vIn = multiplyMatrixVector(m, refIn)
            val vOut = multiplyMatrixVector(m, refOut)

            for (i in 0..2) {
                scale[i][i] = vOut[i] / vIn[i]
            }

            // M⁻¹·S·M converts to cone space, scales, and converts back. If refIn equals refOut,
            // every ratio is 1, S is the identity and xyzIn comes back unchanged up to rounding; a
            // zero response in vIn gives an infinite or NaN scale.
            val m2 = multiplyMatrices(multiplyMatrices(invertMatrix3(m), scale), m)
            val xyzOut = multiplyMatrixVector(m2, xyzIn)
            return xyzOut
        }

        /**
         * Converts XYZ (CIE 1931) color to aditive colors RGB, given the color gamut.
         * Applies chromatic adaption to the white point of the gamut: LINEAR BRADFORD.
         * @param xyzIn Input color XYZ (CIE 1931) color array
         * @param refIn Reference white of the input color.
         * @param redChromaticity chromaticity coordinates of red point (x,y)
         * @param greenChromaticity chromaticity coordinates of green point (x,y)
         * @param blueChromaticity chromaticity coordinates of blue point (x,y)
         * @param whiteChromaticity chromaticity coordinates of red+green+blue white point (x,y)
         */
        fun xyzToRgb(
            @Size(3) xyzIn: DoubleArray,
            @Size(3) refIn: DoubleArray,
            @Size(2) redChromaticity: DoubleArray,
            @Size(2) greenChromaticity: DoubleArray,
            @Size(2) blueChromaticity: DoubleArray,
            @Size(2) whiteChromaticity: DoubleArray,
        ): DoubleArray {

            // Unlike the Lab functions, a wrong length here yields three zeros, so a caller cannot
            // tell a failure from black by the array's size.
            if (xyzIn.size != 3 || refIn.size != 3)
                return DoubleArray(3)

            if (redChromaticity.size != 2 || greenChromaticity.size != 2 || blueChromaticity.size != 2 || whiteChromaticity.size != 2)
                return DoubleArray(3)

            // The white chromaticity is turned into XYZ with Y = 1: (x/y, 1, (1 − x − y)/y).
            // Example: x = y = 1/3 gives (1, 1, 1).
            val x = whiteChromaticity[0]
            val y = whiteChromaticity[1]
            val z = 1.0 - x - y

            val white = doubleArrayOf(x / y, 1.0, z / y) //Create white array

            // Adapting first puts the color under the gamut's own white, which the matrix from
            // buildRgbToXyzMatrix assumes. The result is linear RGB with no gamma and no clipping,
            // so out-of-gamut colors give values below 0 or above 1.
            val adaptedXyz = adaptXyz(xyzIn, refIn, white)

            val rgbToXyzMatrix =
                buildRgbToXyzMatrix(redChromaticity, greenChromaticity, blueChromaticity, whiteChromaticity)
            // The XYZ-to-RGB matrix is the inverse of the built one and is recomputed on every
            // call.
            val xyzToRgbMatrix = invertMatrix3(rgbToXyzMatrix)
            return multiplyMatrixVector(xyzToRgbMatrix, adaptedXyz)
        }

        /**
         * Converts aditive colors RGB to XYZ (CIE 1931), given the color gamut.
         * Applies chromatic adaption from the white point of the gamut: LINEAR BRADFORD.
         * @param rgbIn RGB color array
         * @param redChromaticity chromaticity coordinates of red point (x,y)
         * @param greenChromaticity chromaticity coordinates of green point (x,y)
         * @param blueChromaticity chromaticity coordinates of blue point (x,y)
         * @param whiteChromaticity chromaticity coordinates of red+green+blue white point (x,y)
         * @param refOut Reference white of XYZ (CIE 1931) color output
         * @return The color in XYZ (CIE 1931) color space
         */
        fun rgbToXyz(
            @Size(3) rgbIn: DoubleArray,
            @Size(2) redChromaticity: DoubleArray,
            @Size(2) greenChromaticity: DoubleArray,
            @Size(2) blueChromaticity: DoubleArray,
            @Size(2) whiteChromaticity: DoubleArray,
            @Size(3) refOut: DoubleArray
        ): DoubleArray {

            if (rgbIn.size != 3 || refOut.size != 3)
                return DoubleArray(3)

            if (redChromaticity.size != 2 || greenChromaticity.size != 2 || blueChromaticity.size != 2 || whiteChromaticity.size != 2)
                return DoubleArray(3)

            val x = whiteChromaticity[0]
            val y = whiteChromaticity[1]
            val z = 1.0 - x - y

            val white = doubleArrayOf(x / y, 1.0, z / y) //Create white array

            val rgbToXyzMatrix =
                buildRgbToXyzMatrix(redChromaticity, greenChromaticity, blueChromaticity, whiteChromaticity)
            // The order is the reverse of xyzToRgb: the matrix gives XYZ relative to the gamut
            // white, and only then is the result adapted to refOut.
            val xyzGamut = multiplyMatrixVector(rgbToXyzMatrix, rgbIn)
            val xyzOut = adaptXyz(xyzGamut, white, refOut)
            return xyzOut
        }

        /**
         * Converts XYZ (CIE 1931) color to sRGB.
         * Applies chromatic adaption to the sRGB white point: LINEAR BRADFORD.
         * @param xyzIn Input color XYZ (CIE 1931) color array
         * @param refIn Reference white of the input color.
         * @return RGB color in range [0, 255] in sRGB color space.
         */
        fun xyzToSrgb(
            @Size(3) xyzIn: DoubleArray,
            @Size(3) refIn: DoubleArray
        ) : IntArray {

            if (xyzIn.size != 3 || refIn.size != 3)
                return IntArray(0)

            // These are the sRGB primaries as chromaticities. The white comes from
            // ReferenceWhite.D65_2 through xyzToChromaticity.
            val primeRed = doubleArrayOf(0.640, 0.330)
            val primeGreen = doubleArrayOf(0.300, 0.600)
            val primeBlue = doubleArrayOf(0.150, 0.060)

            val whiteChromaticity = xyzToChromaticity(ReferenceWhite.D65_2.xyz)

            // srgb is linear RGB here, nominally 0..1 but unclipped; the loop below encodes and
            // clamps each channel.
            var srgb =
                xyzToRgb(xyzIn, refIn, primeRed, primeGreen, primeBlue, whiteChromaticity)

            val result = IntArray(3)

            //Gamma
            for (i in 0..2) {

                srgb[i] = when {
                    // sRGB encoding: linear values up to 0.0031308 are scaled by 12.92, and larger
                    // ones take the 1/2.4 power. Example: 1.0 stays 1.0 and becomes 255; 0.002
                    // gives 0.02584, then 6.59, then 7 after rounding.
                    srgb[i] > 0.0031308 -> 1.055 * Math.pow(srgb[i], 0.4166666666666667) - 0.055
                    else -> 12.92 * srgb[i]
                }

                srgb[i] = srgb[i] * 255

                // The NaN test comes before roundToInt because roundToInt throws on NaN. NaN fails
                // the < 0 comparison and reaches this branch, so it becomes 0. Negative values go
                // to 0 and values above 255 go to 255.
                result[i] = when {
                    srgb[i] < 0 -> 0
                    srgb[i].isNaN() -> 0
                    srgb[i] > 255 -> 255
                    else -> srgb[i].roundToInt()
                }
            }

            return result
        }

        /**
         * Converts sRGB colors to XYZ (CIE 1931) color space.
         * Applies chromatic adaption from the sRGB white point: LINEAR BRADFORD.
         * @param sRgb sRGB color array
         * @param refOut Reference white of XYZ (CIE 1931) color output
         * @return The color in XYZ (CIE 1931) color space
         */
        fun sRgbToXyz(
            @Size(3) sRgb: IntArray,
            @Size(3) refOut: DoubleArray
        ): DoubleArray {

            // Inputs are expected in 0..255 but are not checked; values above 255 give linear
            // values above 1.
            if (sRgb.size != 3 || refOut.size != 3)
                return DoubleArray(0)

            val rgb = DoubleArray(3)

            //Inverse Gamma
            for (i in 0..2) {
                // Inverse sRGB encoding: 255 gives 1.0 and (1.055/1.055)^2.4 = 1. A value of 10
                // gives 0.0392, which is below 0.04045, so the result is 0.0392/12.92 ≈ 0.00304.
                rgb[i] = sRgb[i].toDouble() / 255
                rgb[i] = when {
                    rgb[i] > 0.04045 -> Math.pow((rgb[i] + 0.055) / 1.055, 2.4)
                    else -> rgb[i] / 12.92
                }
            }

            val primeRed = doubleArrayOf(0.640, 0.330)
            val primeGreen = doubleArrayOf(0.300, 0.600)
            val primeBlue = doubleArrayOf(0.150, 0.060)
            val redGreenBlueWhite = xyzToChromaticity(ReferenceWhite.D65_2.xyz)

            // The linear values go through the same D65 sRGB gamut and are then adapted to refOut.
            return rgbToXyz(
                rgb,
                primeRed,
                primeGreen,
                primeBlue,
                redGreenBlueWhite,
                refOut
            )
        }

        /**
         * Converts XYZ (CIE 1931) color to CMYK.
         * Applies D50 chromatic adaption: LINEAR BRADFORD.
         * @param context context for internal processing.
         * @param xyzIn Input color XYZ (CIE 1931) color array
         * @param xyzRef Reference white of the input color.
         * @param bpc BPC flag
         * @return color result CMYK color, where all components are normalized to [0, 1] range.
         */
        fun xyzToCmyk(
            context : android.content.Context,
            @Size(3) xyzIn: DoubleArray,
            @Size(3) xyzRef: DoubleArray,
            bpc: Boolean
        ): DoubleArray {
            // m is the identity matrix, so the Lab values reach the tables unchanged through
            // multiplyMatrixVector.
            val m = arrayOf(
                doubleArrayOf(1.0, 0.0, 0.0),
                doubleArrayOf(0.0, 1.0, 0.0),
                doubleArrayOf(0.0, 0.0, 1.0)
            )

            var reader: BufferedReader
            var line: String?

            val inputCurves = Array(256) { IntArray(3) }
            // Each input-curve line is split on single spaces; the first field is skipped and
            // fields 1 to 3 fill one of 256 rows. An IOException leaves the remaining rows at 0
            // and only prints the stack trace. A file with more than 256 lines, or with a
            // non-numeric field, throws instead.
            try {
                reader = context.resources.openRawResource(R.raw.b2a1_input_curves).bufferedReader()

                var i = 0
                do {
                    line = reader.readLine()

                    if(line != null) {
                        val slices = line.split(" ")
                        inputCurves[i][0] = (slices[1]).toInt()
                        inputCurves[i][1] = (slices[2]).toInt()
                        inputCurves[i][2] = (slices[3]).toInt()
                        i++
                    }
                } while (line != null)

                reader.close()

            } catch (e : java.io.IOException) {
                e.printStackTrace()
            }

            // The CLUT holds 33³ = 35937 nodes with four output values each, in the order
            // clutIndex3 reads them: x slowest, z fastest.
            val clut = Array(33 * 33 * 33) { IntArray(4) }

            try {
                reader = context.resources.openRawResource(R.raw.b2a1_clut).bufferedReader()

                var i = 0
                do {
                    line = reader.readLine()

                    if(line != null) {
                        val slices = line.split(" ")
                        clut[i][0] = (slices[1]).toInt()
                        clut[i][1] = (slices[2]).toInt()
                        clut[i][2] = (slices[3]).toInt()
                        clut[i][3] = (slices[4]).toInt()
                        i++
                    }
                } while (line != null)

                reader.close()

            } catch (e : java.io.IOException) {
                e.printStackTrace()
            }

            // The output curves have 256 rows with one column per output channel, read the same
            // way from fields 1 to 4.
            val outputCurves = Array(256) { IntArray(4) }

            try {
                reader = context.resources.openRawResource(R.raw.b2a1_output_curves).bufferedReader()

                var i = 0
                do {
                    line = reader.readLine()

                    if(line != null) {
                        val slices = line.split(" ")
                        outputCurves[i][0] = (slices[1]).toInt()
                        outputCurves[i][1] = (slices[2]).toInt()
                        outputCurves[i][2] = (slices[3]).toInt()
                        outputCurves[i][3] = (slices[4]).toInt()
                        i++
                    }
                } while (line != null)

                reader.close()

            } catch (e : java.io.IOException) {
                e.printStackTrace()
            }


            // The tables are read again on every call. The overload below takes them as arguments,
            // so they can be loaded once and passed in.
            return xyzToCmyk(xyzIn, xyzRef, bpc, m, inputCurves, clut, outputCurves)
        }

        fun xyzToCmyk(
            @Size(3) xyzIn: DoubleArray,
            @Size(3) xyzRef: DoubleArray,
            bpc: Boolean,
            m: Array<DoubleArray>,
            inputCurves: Array<IntArray>,
            clut: Array<IntArray>,
            outputCurves: Array<IntArray>
        ): DoubleArray {

            // The table arguments are used as given. inputCurves needs 256 rows of at least 3
            // columns, clut needs 33³ rows of 4, and outputCurves needs 256 rows of 4.
            val channels = 4

            val input: Array<IntArray> = inputCurves

            val clutTable: Array<IntArray> = clut
            //Flattened 33 x 33 x 33 grid with one row of channel values per node

            val output: Array<IntArray> = outputCurves

            val cmyk = DoubleArray(channels)

            // Lab of the black point used for black point compensation: L* = 16 with no chroma.
            val blackPointLab = doubleArrayOf(
                16.0,
                0.0,
                0.0 // L*
            )

            // D50 white with Y = 1; all CMYK processing happens relative to it.
            val white = doubleArrayOf(
                0.9642,
                1.0,
                0.82491 // Zw
            )

            // adaptXyz returns a new array, so the in-place scaling below leaves xyzIn untouched.
            val adaptedXyz = adaptXyz(xyzIn, xyzRef, white)

            if (bpc) {

                val bkpOut = DoubleArray(3)

                // The Y of L* = 16 is (32/116)³ ≈ 0.02099, and bkpOut holds zeros, so ytw ≈ 0.979
                // and wtw ≈ 0.021. Each component is pulled toward the white: XYZ (0, 0, 0)
                // becomes 0.021·white, whose Y equals that of L* = 16, while the white itself
                // stays the white.
                val ytw = (1 - labToXyz(blackPointLab, white)[1]) / (1 - bkpOut[1])
                val wtw = 1 - ytw
                for (i in adaptedXyz.indices) {
                    adaptedXyz[i] = (adaptedXyz[i] * ytw) + (white[i] * wtw)
                }
            }

            // Lab is computed against the D50 white, then passed through m, which the Context
            // overload makes the identity.
            var lab = multiplyMatrixVector(m, xyzToLab(adaptedXyz, white))

            //L is 0..100 map to  0..255
            lab[0] = lab[0].let{
                when {
                    it < 0 -> 0.0
                    it > 100 -> 100.0
                    else -> it
                }
            }
            // L in 0..100 becomes 0..255: L = 50 gives 127.5.
            lab[0] = lab[0] * 255 / 100

            //a,b is  -128.. 127 map to  0..255
            lab[1] = lab[1].let{
                when {
                    it < -128 -> -128.0
                    it > 128 -> 128.0
                    else -> it
                }
            }
            // a and b in −128..128 become 0..255: −128 gives 0, 0 gives 127.5, and 128 gives 255.
            lab[1] = 255 * (lab[1] + 128) / 256

            lab[2] = lab[2].let{
                when {
                    it < -128 -> -128.0
                    it > 128 -> 128.0
                    else -> it
                }
            }
            lab[2] = 255 * (lab[2] + 128) / 256

            // Each encoded channel is interpolated linearly between the two neighbouring
            // input-curve rows, then rescaled by 32/255. That gives a grid coordinate in 0..32
            // when the curve values lie in 0..255. Example: 127.5 mixes rows 127 and 128 half and
            // half, and a curve value of 127.5 gives 16, the middle node.
            for (n in 0..2) {

                val nlow = floor(lab[n])
                val nupper = ceil(lab[n])
                val ratio = lab[n] - nlow
                val inverseRatio = 1 - ratio
                lab[n] = 32 * (inverseRatio * input[nlow.toInt()][n] + ratio * input[nupper.toInt()][n]) / 255
            }

            // These are the lower and upper grid nodes per axis. On an exact node, floor and ceil
            // agree, the ratio is 0 and the same node is read twice.
            val x0 = floor(lab[0]).toInt()
            val y0 = floor(lab[1]).toInt()
            val z0 = floor(lab[2]).toInt()

            val x1 = ceil(lab[0]).toInt()
            val y1 = ceil(lab[1]).toInt()
            val z1 = ceil(lab[2]).toInt()

            val ratioX = lab[0] - x0
            val ratioY = lab[1] - y0
            val ratioZ = lab[2] - z0

            //Trilinear interpolation, one channel at a time
            val aux00 = (1 - ratioX) * clutTable[clutIndex3(x0, y0, z0)][0] + ratioX * clutTable[clutIndex3(x1, y0, z0)][0]
            // Each channel repeats the same pattern: four blends along x at the y0/y1 and z0/z1
            // corners, two along y, then one along z. clutIndex3 flattens (x, y, z) as x·1089 +
            // y·33 + z.
            val aux01 = (1 - ratioX) * clutTable[clutIndex3(x0, y0, z1)][0] + ratioX * clutTable[clutIndex3(x1, y0, z1)][0]
            val aux10 = (1 - ratioX) * clutTable[clutIndex3(x0, y1, z0)][0] + ratioX * clutTable[clutIndex3(x1, y1, z0)][0]
            val aux11 = (1 - ratioX) * clutTable[clutIndex3(x0, y1, z1)][0] + ratioX * clutTable[clutIndex3(x1, y1, z1)][0]
            val aux0 = aux00 * (1 - ratioY) + aux10 * ratioY
            val aux1 = aux01 * (1 - ratioY) + aux11 * ratioY
            cmyk[0] = aux0 * (1 - ratioZ) + aux1 * ratioZ

            val aux00_1 = (1 - ratioX) * clutTable[clutIndex3(x0, y0, z0)][1] + ratioX * clutTable[clutIndex3(x1, y0, z0)][1]
            val aux01_1 = (1 - ratioX) * clutTable[clutIndex3(x0, y0, z1)][1] + ratioX * clutTable[clutIndex3(x1, y0, z1)][1]
            val aux10_1 = (1 - ratioX) * clutTable[clutIndex3(x0, y1, z0)][1] + ratioX * clutTable[clutIndex3(x1, y1, z0)][1]
            val aux11_1 = (1 - ratioX) * clutTable[clutIndex3(x0, y1, z1)][1] + ratioX * clutTable[clutIndex3(x1, y1, z1)][1]
            val aux0_1 = aux00_1 * (1 - ratioY) + aux10_1 * ratioY
            val aux1_1 = aux01_1 * (1 - ratioY) + aux11_1 * ratioY
            cmyk[1] = aux0_1 * (1 - ratioZ) + aux1_1 * ratioZ

            val aux00_2 = (1 - ratioX) * clutTable[clutIndex3(x0, y0, z0)][2] + ratioX * clutTable[clutIndex3(x1, y0, z0)][2]
            val aux01_2 = (1 - ratioX) * clutTable[clutIndex3(x0, y0, z1)][2] + ratioX * clutTable[clutIndex3(x1, y0, z1)][2]
            val aux10_2 = (1 - ratioX) * clutTable[clutIndex3(x0, y1, z0)][2] + ratioX * clutTable[clutIndex3(x1, y1, z0)][2]
            val aux11_2 = (1 - ratioX) * clutTable[clutIndex3(x0, y1, z1)][2] + ratioX * clutTable[clutIndex3(x1, y1, z1)][2]
            val aux0_2 = aux00_2 * (1 - ratioY) + aux10_2 * ratioY
            val aux1_2 = aux01_2 * (1 - ratioY) + aux11_2 * ratioY
            cmyk[2] = aux0_2 * (1 - ratioZ) + aux1_2 * ratioZ

            val aux00_3 = (1 - ratioX) * clutTable[clutIndex3(x0, y0, z0)][3] + ratioX * clutTable[clutIndex3(x1, y0, z0)][3]
            val aux01_3 = (1 - ratioX) * clutTable[clutIndex3(x0, y0, z1)][3] + ratioX * clutTable[clutIndex3(x1, y0, z1)][3]
            val aux10_3 = (1 - ratioX) * clutTable[clutIndex3(x0, y1, z0)][3] + ratioX * clutTable[clutIndex3(x1, y1, z0)][3]
            val aux11_3 = (1 - ratioX) * clutTable[clutIndex3(x0, y1, z1)][3] + ratioX * clutTable[clutIndex3(x1, y1, z1)][3]
            val aux0_3 = aux00_3 * (1 - ratioY) + aux10_3 * ratioY
            val aux1_3 = aux01_3 * (1 - ratioY) + aux11_3 * ratioY
            cmyk[3] = aux0_3 * (1 - ratioZ) + aux1_3 * ratioZ

            // The interpolated CLUT value is used as an index into the output curves, so it must
            // lie in 0..255. The curve value is divided by 255, which puts each CMYK component in
            // 0..1 when the curves hold 0..255.
            for (n in 0 until channels) {

                val nlow = floor(cmyk[n])
                val nupper = ceil(cmyk[n])
                val ratio = cmyk[n] - nlow
                val inverseRatio = 1 - ratio
                cmyk[n]= (inverseRatio * output[nlow.toInt()][n] + ratio * output[nupper.toInt()][n]) / 255
            }

            return cmyk
        }

        /**
         * Converts CMYK color to XYZ (CIE 1931).
         * Applies D50 chromatic adaption: LINEAR BRADFORD.
         * @param context context for internal processing.
         * @param cmykIn Input CMYK color array
         * @param refOut Reference white of XYZ (CIE 1931) color output
         * @param bpc BPC flag
         * @return color result XYZ (CIE 1931) color
         */
        fun cmykToXyz(
            context : android.content.Context,
            @Size(4) cmykIn: DoubleArray,
            @Size(3) refOut: DoubleArray,
            bpc: Boolean
        ): DoubleArray {
            val matrix = Array(1) { DoubleArray(0) }

            var reader: BufferedReader
            var line: String?

            val inputCurves = Array(256) { IntArray(4) }
            // The input curves for four channels are read like those of xyzToCmyk, from fields 1
            // to 4; 256 rows are expected.
            try {
                reader = context.resources.openRawResource(R.raw.a2b1_input_curves).bufferedReader()

                var i = 0
                do {
                    line = reader.readLine()

                    if(line != null) {
                        val slices = line.split(" ")
                        inputCurves[i][0] = (slices[1]).toInt()
                        inputCurves[i][1] = (slices[2]).toInt()
                        inputCurves[i][2] = (slices[3]).toInt()
                        inputCurves[i][3] = (slices[4]).toInt()
                        i++
                    }
                } while (line != null)

                reader.close()

            } catch (e : java.io.IOException) {
                e.printStackTrace()
            }

            // The CLUT holds 9⁴ = 6561 nodes with three output values each, in the order
            // clutIndex4 reads them.
            val clut = Array(9 * 9 * 9 * 9) { IntArray(3) }

            try {
                reader = context.resources.openRawResource(R.raw.a2b1_clut).bufferedReader()

                var i = 0
                do {
                    line = reader.readLine()

                    if(line != null) {
                        val slices = line.split(" ")
                        clut[i][0] = (slices[1]).toInt()
                        clut[i][1] = (slices[2]).toInt()
                        clut[i][2] = (slices[3]).toInt()
                        i++
                    }
                } while (line != null)

                reader.close()

            } catch (e : java.io.IOException) {
                e.printStackTrace()
            }

            val outputCurves = Array(1) { IntArray(0) }

            return cmykToXyz(cmykIn, refOut, bpc, matrix, inputCurves, clut, outputCurves)
        }

        fun cmykToXyz(
            @Size(4) cmykIn: DoubleArray,
            @Size(3) refOut: DoubleArray,
            bpc: Boolean,
            m: Array<DoubleArray>,
            input: Array<IntArray>,
            clut: Array<IntArray>,
            output: Array<IntArray>
        ): DoubleArray {

            val lab = DoubleArray(3)

            val channels = 4

            val gridPosition = DoubleArray(channels)

            val clutTable: Array<IntArray> = clut
            //Flattened 9 x 9 x 9 x 9 grid with one row of L, a, b values per node

            val blackPointLab = doubleArrayOf(
                16.0,
                0.0,
                0.0 // L*
            )

            // This is the same D50 white as in xyzToCmyk, so a round trip through both functions
            // uses one white.
            val white = doubleArrayOf(
                0.9642,
                1.0,
                0.82491 // Zw
            )

            //Input
            for (n in 0 until channels) {
                //Input in float, but need to be mapped to integer
                gridPosition[n] = cmykIn[n] * 255

                // Each CMYK component in 0..1 is scaled to 0..255, interpolated between two
                // input-curve rows and rescaled by 8/65535. That gives a grid coordinate in 0..8
                // when the curve values lie in 0..65535. Example: 0.5 gives 127.5, rows 127 and
                // 128 are mixed evenly, and a curve value of 32767.5 lands on node 4. Components
                // outside 0..1 index outside the 256 rows and throw.
                val nlow = floor(gridPosition[n])
                val nupper = ceil(gridPosition[n])
                val ratio = gridPosition[n] - nlow
                val inverseRatio = 1 - ratio
                gridPosition[n]= (inverseRatio * input[nlow.toInt()][n] + ratio * input[nupper.toInt()][n]) * 8 / 65535
            }

            // These are the lower and upper nodes on each of the four axes.
            val x0 = floor(gridPosition[0]).toInt()
            val y0 = floor(gridPosition[1]).toInt()
            val z0 = floor(gridPosition[2]).toInt()
            val k0 = floor(gridPosition[3]).toInt()

            val x1 = ceil(gridPosition[0]).toInt()
            val y1 = ceil(gridPosition[1]).toInt()
            val z1 = ceil(gridPosition[2]).toInt()
            val k1 = ceil(gridPosition[3]).toInt()

            val ratioX = gridPosition[0] - x0
            val ratioY = gridPosition[1] - y0
            val ratioZ = gridPosition[2] - z0
            val ratioK = gridPosition[3] - k0

            //Quadrilinear interpolation, one channel at a time
            val aux00 = (1 - ratioX) * clutTable[clutIndex4(x0, y0, z0, k0)][0] + ratioX * clutTable[clutIndex4(x1, y0, z0, k0)][0]
            // The first three axes are blended trilinearly at k0, then again at k1, and the two
            // results are mixed by ratioK. The same is done for CLUT columns 0, 1 and 2.
            // clutIndex4 flattens (x, y, z, k) as x·729 + y·81 + z·9 + k.
            val aux01 = (1 - ratioX) * clutTable[clutIndex4(x0, y0, z1, k0)][0] + ratioX * clutTable[clutIndex4(x1, y0, z1, k0)][0]
            val aux10 = (1 - ratioX) * clutTable[clutIndex4(x0, y1, z0, k0)][0] + ratioX * clutTable[clutIndex4(x1, y1, z0, k0)][0]
            val aux11 = (1 - ratioX) * clutTable[clutIndex4(x0, y1, z1, k0)][0] + ratioX * clutTable[clutIndex4(x1, y1, z1, k0)][0]
            val aux0 = aux00 * (1 - ratioY) + aux10 * ratioY
            val aux1 = aux01 * (1 - ratioY) + aux11 * ratioY
            val auxk0 = aux0 * (1 - ratioZ) + aux1 * ratioZ

            val aux00_1 = (1 - ratioX) * clutTable[clutIndex4(x0, y0, z0, k1)][0] + ratioX * clutTable[clutIndex4(x1, y0, z0, k1)][0]
            val aux01_1 = (1 - ratioX) * clutTable[clutIndex4(x0, y0, z1, k1)][0] + ratioX * clutTable[clutIndex4(x1, y0, z1, k1)][0]
            val aux10_1 = (1 - ratioX) * clutTable[clutIndex4(x0, y1, z0, k1)][0] + ratioX * clutTable[clutIndex4(x1, y1, z0, k1)][0]
            val aux11_1 = (1 - ratioX) * clutTable[clutIndex4(x0, y1, z1, k1)][0] + ratioX * clutTable[clutIndex4(x1, y1, z1, k1)][0]
            val aux0_1 = aux00_1 * (1 - ratioY) + aux10_1 * ratioY
            val aux1_1 = aux01_1 * (1 - ratioY) + aux11_1 * ratioY
            val auxk1 = aux0_1 * (1 - ratioZ) + aux1_1 * ratioZ

            lab[0] = auxk0 * (1 - ratioK) + auxk1 * ratioK

            val aux00_l = (1 - ratioX) * clutTable[clutIndex4(x0, y0, z0, k0)][1] + ratioX * clutTable[clutIndex4(x1, y0, z0, k0)][1]
            val aux01_l = (1 - ratioX) * clutTable[clutIndex4(x0, y0, z1, k0)][1] + ratioX * clutTable[clutIndex4(x1, y0, z1, k0)][1]
            val aux10_l = (1 - ratioX) * clutTable[clutIndex4(x0, y1, z0, k0)][1] + ratioX * clutTable[clutIndex4(x1, y1, z0, k0)][1]
            val aux11_l = (1 - ratioX) * clutTable[clutIndex4(x0, y1, z1, k0)][1] + ratioX * clutTable[clutIndex4(x1, y1, z1, k0)][1]
            val aux0_l = aux00_l * (1 - ratioY) + aux10_l * ratioY
            val aux1_l = aux01_l * (1 - ratioY) + aux11_l * ratioY
            val auxk0_l = aux0_l * (1 - ratioZ) + aux1_l * ratioZ

            val aux00_1_l = (1 - ratioX) * clutTable[clutIndex4(x0, y0, z0, k1)][1] + ratioX * clutTable[clutIndex4(x1, y0, z0, k1)][1]
            val aux01_1_l = (1 - ratioX) * clutTable[clutIndex4(x0, y0, z1, k1)][1] + ratioX * clutTable[clutIndex4(x1, y0, z1, k1)][1]
            val aux10_1_l = (1 - ratioX) * clutTable[clutIndex4(x0, y1, z0, k1)][1] + ratioX * clutTable[clutIndex4(x1, y1, z0, k1)][1]
            val aux11_1_l = (1 - ratioX) * clutTable[clutIndex4(x0, y1, z1, k1)][1] + ratioX * clutTable[clutIndex4(x1, y1, z1, k1)][1]
            val aux0_1_l = aux00_1_l * (1 - ratioY) + aux10_1_l * ratioY
            val aux1_1_l = aux01_1_l * (1 - ratioY) + aux11_1_l * ratioY
            val auxk1_l = aux0_1_l * (1 - ratioZ) + aux1_1_l * ratioZ

            lab[1] = auxk0_l * (1 - ratioK) + auxk1_l * ratioK

            val aux00_a = (1 - ratioX) * clutTable[clutIndex4(x0, y0, z0, k0)][2] + ratioX * clutTable[clutIndex4(x1, y0, z0, k0)][2]
            val aux01_a = (1 - ratioX) * clutTable[clutIndex4(x0, y0, z1, k0)][2] + ratioX * clutTable[clutIndex4(x1, y0, z1, k0)][2]
            val aux10_a = (1 - ratioX) * clutTable[clutIndex4(x0, y1, z0, k0)][2] + ratioX * clutTable[clutIndex4(x1, y1, z0, k0)][2]
            val aux11_a = (1 - ratioX) * clutTable[clutIndex4(x0, y1, z1, k0)][2] + ratioX * clutTable[clutIndex4(x1, y1, z1, k0)][2]
            val aux0_a = aux00_a * (1 - ratioY) + aux10_a * ratioY
            val aux1_a = aux01_a * (1 - ratioY) + aux11_a * ratioY
            val auxk0_a = aux0_a * (1 - ratioZ) + aux1_a * ratioZ

            val aux00_1_a = (1 - ratioX) * clutTable[clutIndex4(x0, y0, z0, k1)][2] + ratioX * clutTable[clutIndex4(x1, y0, z0, k1)][2]
            val aux01_1_a = (1 - ratioX) * clutTable[clutIndex4(x0, y0, z1, k1)][2] + ratioX * clutTable[clutIndex4(x1, y0, z1, k1)][2]
            val aux10_1_a = (1 - ratioX) * clutTable[clutIndex4(x0, y1, z0, k1)][2] + ratioX * clutTable[clutIndex4(x1, y1, z0, k1)][2]
            val aux11_1_a = (1 - ratioX) * clutTable[clutIndex4(x0, y1, z1, k1)][2] + ratioX * clutTable[clutIndex4(x1, y1, z1, k1)][2]
            val aux0_1_a = aux00_1_a * (1 - ratioY) + aux10_1_a * ratioY
            val aux1_1_a = aux01_1_a * (1 - ratioY) + aux11_1_a * ratioY
            val auxk1_a = aux0_1_a * (1 - ratioZ) + aux1_1_a * ratioZ

            lab[2] = auxk0_a * (1 - ratioK) + auxk1_a * ratioK

            // The CLUT encodes L as 0..65535 for 0..100, and a and b with an offset of 128: 65535
            // gives L = 100, and 32767.5 gives a = 128 − 128 = 0.
            lab[0] = lab[0] * 100 / 65535 //Mapped to L
            lab[1] = (lab[1] * 256 / 65535) - 128 //to a (with sign)
            lab[2] = (lab[2] * 256 / 65535) - 128 //to b (with sign)

            // Lab is taken relative to the D50 white, so xyz here is on the Y = 1 scale.
            var xyz = labToXyz(lab, white)

            if (bpc) {

                val bkpOut = DoubleArray(3)

                // This inverts the compensation in xyzToCmyk: ytw = 1/(1 − 0.02099) ≈ 1.0214 and
                // wtw ≈ −0.0214. A color with the Y of L* = 16 therefore maps to Y ≈ 0, while the
                // white stays the white.
                val ytw = (1 - bkpOut[1]) / (1 - labToXyz(blackPointLab, white)[1])
                val wtw = 1 - ytw
                for (i in xyz.indices) {
                    xyz[i] = (xyz[i] * ytw) + (white[i] * wtw)
                }
            }

            // The final step adapts from D50 to the caller's white.
            var xyzOut = adaptXyz(xyz, white, refOut)

            return xyzOut
        }

        /**
         * Converts XYZ (CIE 1931) color to Luv.
         * @param xyzIn Input color XYZ (CIE 1931) color array
         * @param xyzRef Reference white of the input color XYZ.
         * @return color result CIELuv color
         */
        fun xyzToLuv(
            @Size(3) xyzIn: DoubleArray,
            @Size(3) xyzRef: DoubleArray
        ): DoubleArray {

            var uStar = Double.NaN
            var vStar: Double

            // There is no length check: both arrays need at least three elements. y and t hold the
            // same ratio Y/Yw.
            val y = xyzIn[1] / xyzRef[1]
            val t = y
            // These are u' and v' of the color. For XYZ (0, 0, 0) both are 0/0 = NaN, so black
            // yields NaN u* and v* while L is 0.
            val uPrime = (4 * xyzIn[0]) / (xyzIn[0] + 15 * xyzIn[1] + 3 * xyzIn[2])
            val vPrime = (9 * xyzIn[1]) / (xyzIn[0] + 15 * xyzIn[1] + 3 * xyzIn[2])

            val denominator = xyzRef[0] + 15 * xyzRef[1] + 3 * xyzRef[2]

            val uPrimeW = (4 * xyzRef[0]) / denominator
            val vPrimeW = (9 * xyzRef[1]) / denominator

            var output = DoubleArray(3)

            // L* uses the same epsilon/kappa split as xyzToLab, so both spaces share L. Example:
            // Y/Yw = 1 gives 116 − 16 = 100.
            when {
                (t > 0.008856451679035631) -> {
                    output[0] = 116 * Math.pow(t, 0.3333333333333333) - 16 //Cube root
                }
                else -> {
                    output[0] = 903.2962962962963 * t
                }
            }

            // u* and v* scale the distance from the white's chromaticity by 13·L. A color with the
            // white's chromaticity gives 0 for both, whatever its lightness.
            uStar = (13 * output[0]) * (uPrime - uPrimeW)
            vStar = (13 * output[0]) * (vPrime - vPrimeW)
            output[1] = uStar
            output[2] = vStar

            return output
        }

        /**
         * Converts Luv to XYZ (CIE 1931).
         * @param luvIn Input color Luv color array
         * @param xyzRef Reference white of the output color XYZ.
         * @return color result XYZ (CIE 1931) color
         */
        fun luvToXyz(
            @Size(3) luvIn: DoubleArray,
            @Size(3) xyzRef: DoubleArray
        ): DoubleArray {

            val xyz = DoubleArray(3)
            // Chromaticity of the white, computed as in xyzToLuv.
            val uPrimeW = (4 * xyzRef[0]) / (xyzRef[0] + 15 * xyzRef[1] + 3 * xyzRef[2])
            val vPrimeW = (9 * xyzRef[1]) / (xyzRef[0] + 15 * xyzRef[1] + 3 * xyzRef[2])

            // Y relative to the white's Y, split at L = 8 as in labToXyz. It is not multiplied by
            // xyzRef[1], and X and Z derive from it, so the output is Y/Yw-scaled.
            xyz[1] = when {
                luvIn[0] > 8 -> Math.pow((luvIn[0] + 16) / 116, 3.0)
                else -> luvIn[0] / 903.2962962962963
            }
            // a, b and d turn the u' and v' equations into two lines in X, solved as X = (d −
            // b)/(a + 1/3) and Z = a·X + b. For L = 0 and u = 0 the term 52L/(u + 13·L·u'w) is
            // 0/0, so black gives NaN.
            val a = ((52 * luvIn[0]) / (luvIn[1] + 13 * luvIn[0] * uPrimeW) - 1) / 3
            val b = -5 * xyz[1]
            val d = xyz[1] * ((39 * luvIn[0]) / (luvIn[2] + 13 * luvIn[0] * vPrimeW) - 5)

            xyz[0] = (d - b) / (a - -0.3333333333333333)
            xyz[2] = (xyz[0] * a) + b

            return xyz
        }

        /**
         * Converts CIELab to CIELCh.
         * @param labIn Input color CIELab color array
         * @return color result CIELCh color
         */
        fun labToLch(@Size(3) labIn: DoubleArray): DoubleArray {
            // A wrong length gives an empty array.
            if (labIn.size != 3)
                return DoubleArray(0)

            val l = labIn[0]
            // C is the length of (a, b) and h is its angle. atan2 yields a value in (−π, π], so
            // negative angles gain 2π. Examples: a = 0, b = 10 gives C = 10 and h = 90°; a = 0, b
            // = −10 gives −90° + 360° = 270°.
            val c = Math.sqrt(labIn[1].pow(2.0) + labIn[2].pow(2.0))
            val radians = Math.atan2(labIn[2], labIn[1])
            val h = when {
                (radians < 0.0) -> radians + 2.0 * Math.PI
                (radians >= 2.0 * Math.PI) -> radians - 2.0 * Math.PI
                else -> radians
            }

            val degrees = Math.toDegrees(h)

            val lch = doubleArrayOf(l, c, degrees)
            return lch
        }

        /**
         * Converts Luv to CIELCh.
         * @param luvIn Input color Luv color array
         * @return color result CIELCh color
         */
        fun luvToLch(@Size(3) luvIn: DoubleArray): DoubleArray {
            // The polar conversion is the same for (u, v) as for (a, b), so Luv goes through
            // labToLch. The result holds L, the uv chroma and the uv hue in degrees.
            return labToLch(luvIn)
        }

        /**
         * Converts CIELch to CIELab.
         * @param lchIn Input CIELCh color array
         * @return color result CIELab color
         */
        fun lchToLab(@Size(3) lchIn: DoubleArray): DoubleArray {
            if (lchIn.size != 3)
                return DoubleArray(0)

            // Hue is in degrees, as labToLch returns it. h = 90° with C = 10 gives a ≈ 0, a tiny
            // rounding residue, and b = 10.
            var radians = Math.toRadians(lchIn[2])

            val l = lchIn[0]
            val a = Math.cos(radians) * lchIn[1]
            val b = Math.sin(radians) * lchIn[1]

            val lab = doubleArrayOf(l, a, b)
            return lab
        }

        /**
         * Converts CIELch to Luv.
         * @param lchIn Input color CIELCh color array
         * @return color result CIELuv color
         */
        fun lchToLuv(@Size(3) lchIn: DoubleArray) : DoubleArray {
            // By the same reasoning as luvToLch, the inverse polar step applies to u and v
            // unchanged.
            return lchToLab(lchIn)
        }

        /**
         * Sums reflectance samples against XYZ weights for the given illuminant and observer, then
         * divides by 100. The code assumes the samples in reflectance are 10 nm apart and start at
         * lambda[0] nm. reflectance must be at least as long as lambda.
         */
        fun spectral10ToXyz(
            lambda: IntArray,
            reflectance: FloatArray,
            illuminant: Illuminant, observer: Observer
        ) : DoubleArray {
            val weights = SpectralWeightsXyz10.select(illuminant, observer)

            // Weights start at 360 nm in 10 nm steps; offset into the measured samples
            val step = 10
            val first = 360
            // idx is the number of samples between lambda[0] and 360 nm, by integer division.
            // Example: lambda[0] = 380 gives start = −20 and idx = −2, so the first two weights
            // read sample 0 through the clamp. lambda[0] = 340 gives idx = 2, so samples 0 and 1
            // are skipped.
            val start = first - lambda[0]
            val idx = start / step

            var xyz = DoubleArray(3)

            xyz[0] = 0.0 // X
            xyz[1] = 0.0 // Y
            xyz[2] = 0.0 // Z

            // The 43 weights cover 360 to 780 nm. Indices outside the samples are clamped to the
            // first or last one, so a range shorter than 360–780 repeats its edge reflectance.
            for (i in 0 until 43) {
                val index = i + idx
                val bound = index.coerceIn(0, lambda.size - 1)
                xyz[0] += weights.wx[i] * reflectance[bound]
                xyz[1] += weights.wy[i] * reflectance[bound]
                xyz[2] += weights.wz[i] * reflectance[bound]
            }

            // All three sums are divided by 100.
            val dev = 100.0

            xyz[0] /= dev
            xyz[1] /= dev
            xyz[2] /= dev

            return xyz
        }

        /**
         * Computes R, G, B and visual optical density from reflectance samples, using the density
         * weights for the given status and the fixed visual weights. Sample spacing and clamping
         * work as in spectral10ToXyz, but here the weights start at 340 nm.
         */
        fun spectral10ToDensity(
            lambda: IntArray,
            reflectance: FloatArray,
            status: DensityStatus,
        ) : DoubleArray {
            val weights = SpectralWeightsDensity10.fromStatus(status)
            val wv10 = SpectralWeightsDensity10.WV_10

            // Weights start at 340 nm in 10 nm steps; offset into the measured samples
            val step = 10
            val first = 340
            val start = first - lambda[0]
            val idx = start / step

            val d : DoubleArray = DoubleArray(4)

            d[0] = 0.0 // R
            d[1] = 0.0 // G
            d[2] = 0.0 // B
            d[3] = 0.0 // V


            // Weight index i matches 340 + 10·i nm, up to 770 nm; samples outside lambda are
            // clamped to its ends.
            for (i in 0 until 44) {
                val index = i + idx
                val bound = index.coerceIn(0, lambda.size - 1)
                d[0] += weights.wr[i] * reflectance[bound]
                d[1] += weights.wg[i] * reflectance[bound]
                d[2] += weights.wb[i] * reflectance[bound]
                d[3] += wv10[i] * reflectance[bound]
            }

            val dev = 100.0

            // Density is −log10 of the weighted sum divided by 100. A sum of 100 gives 0, 10 gives
            // 1, 1 gives 2, and a sum of 0 gives +Infinity.
            d[0] = log10(d[0] / dev) * -1.0
            d[1] = log10(d[1] / dev) * -1.0
            d[2] = log10(d[2] / dev) * -1.0
            d[3] = log10(d[3] / dev) * -1.0

            return d
        }

        /**
         * Multiplies two 3×3 matrices as m1·m2, reading only the first three rows and columns of
         * each. The order matters: adaptXyz builds M⁻¹·S·M from two calls.
         */
        private fun multiplyMatrices(
            m1: Array<DoubleArray>,
            m2: Array<DoubleArray>
        ): Array<DoubleArray> {
            val result = Array (3){ DoubleArray(3)}

            for (i in 0..2) {
                for (j in 0..2) {
                    result[i][j] = 0.0
                    for (k in 0..2) {
                        result[i][j] += m1[i][k] * m2[k][j]
                    }
                }
            }

            return result
        }

        /**
         * Inverts a 3×3 matrix as its adjugate divided by its determinant. The cofactors are
         * stored transposed, and d expands the determinant along the first row using them. A
         * singular matrix gives d = 0, and every entry becomes Infinity or NaN. Example: the
         * identity gives cofactors forming the identity, and d = 1.
         */
        private fun invertMatrix3(m: Array<DoubleArray>): Array<DoubleArray> {
            val result = Array (3) { DoubleArray (3) }
            result[0][0] = m[1][1] * m[2][2] - m[1][2] * m[2][1]
            result[1][0] = (m[1][0] * m[2][2] - m[1][2] * m[2][0]) * -1.0
            result[2][0] = m[1][0] * m[2][1] - m[1][1] * m[2][0]
            result[0][1] = (m[0][1] * m[2][2] - m[0][2] * m[2][1]) * -1.0
            result[1][1] = m[0][0] * m[2][2] - m[0][2] * m[2][0]
            result[2][1] = (m[0][0] * m[2][1] - m[0][1] * m[2][0]) * -1.0
            result[0][2] = m[0][1] * m[1][2] - m[0][2] * m[1][1]
            result[1][2] = (m[0][0] * m[1][2] - m[0][2] * m[1][0]) * -1.0
            result[2][2] = m[0][0] * m[1][1] - m[0][1] * m[1][0]
            val d = m[0][0] * result[0][0] + m[0][1] * result[1][0] + m[0][2] * result[2][0]
            for (j in 0..2) {
                for (k in 0..2) {
                    result[j][k] = result[j][k] / d
                }
            }
            return result
        }

        /**
         * Multiplies a square matrix by a vector. Only the first row's length is checked against
         * v, and the row loop also runs over v.indices, so m needs at least v.size rows. A
         * mismatch in the first row throws IllegalArgumentException.
         */
        private fun multiplyMatrixVector (
            m: Array<DoubleArray>,
            v: DoubleArray
        ) : DoubleArray {

            if (m[0].size != v.size)
                throw IllegalArgumentException("v length must match number of columns in m!")

            val result = DoubleArray (v.size)

            for (i in v.indices) {
                result[i] = 0.0
                for (j in v.indices) {
                    result[i] += m[i][j] * v[j]
                }
            }
            return result
        }

        /**
         * Flattens a 33×33×33 grid position into a row index with x slowest and z fastest. (1, 2,
         * 3) gives 1089 + 66 + 3 = 1158, and coordinates 0..32 give 0..35936.
         */
        private fun clutIndex3(
            x: Int,
            y: Int,
            z: Int
        ): Int {
            return x * (33 * 33) + (y * 33) + z
        }

        /**
         * Flattens a 9×9×9×9 grid position with x slowest and k fastest. (1, 2, 3, 4) gives 729 +
         * 162 + 27 + 4 = 922, and coordinates 0..8 give 0..6560.
         */
        private fun clutIndex4(
            x: Int,
            y: Int,
            z: Int,
            k: Int
        ): Int {
            return x * (9 * 9 * 9) + (y * 9 * 9) + (z * 9) + k
        }

        /**
         * Returns the (x, y) chromaticity of an XYZ triple, dividing X and Y by X + Y + Z. (1, 1,
         * 1) gives (1/3, 1/3), and a wrong length gives an empty array.
         */
        private fun xyzToChromaticity(xyz: DoubleArray) : DoubleArray {
            return if (xyz.size != 3)
                DoubleArray(0)
            else {
                val x = xyz[0] / (xyz[0] + xyz[1] + xyz[2])
                val y = xyz[1] / (xyz[0] + xyz[1] + xyz[2])
                doubleArrayOf(x, y)
            }
        }

        /**
         * Columns hold the XYZ of each primary with Y = 1; they are scaled by vs so that RGB (1,
         * 1, 1) gives the white with Y = 1. The value returned goes from RGB to XYZ.
         */
        private fun buildRgbToXyzMatrix(primeRed: DoubleArray, primeGreen: DoubleArray, primeBlue: DoubleArray, redGreenBlueWhite: DoubleArray): Array<DoubleArray> {

            val rgbToXyzMatrix = Array (3) { DoubleArray(3) }
            val matrix = Array (3) { DoubleArray(3) }
            val vb = DoubleArray (3)

            //Red prime
            matrix[0][0] = primeRed[0] / primeRed[1]
            // Each column is a primary's XYZ with Y fixed at 1: (x/y, 1, (1 − x − y)/y). For red
            // (0.64, 0.33) that is about (1.939, 1, 0.091); a y of 0 in any chromaticity divides
            // by zero.
            matrix[1][0] = 1.0
            matrix[2][0] = (1 - primeRed[0] - primeRed[1]) / primeRed[1]

            //Green prime
            matrix[0][1] = primeGreen[0] / primeGreen[1]
            matrix[1][1] = 1.0
            matrix[2][1] = (1 - primeGreen[0] - primeGreen[1]) / primeGreen[1]

            //Blue prime
            matrix[0][2] = primeBlue[0] / primeBlue[1]
            matrix[1][2] = 1.0
            matrix[2][2] = (1 - primeBlue[0] - primeBlue[1]) / primeBlue[1]

            //White
            vb[0] = redGreenBlueWhite[0] / redGreenBlueWhite[1]
            vb[1] = 1.0
            vb[2] = (1 - redGreenBlueWhite[0] - redGreenBlueWhite[1]) / redGreenBlueWhite[1]

            // vs solves matrix·vs = vb, giving the amounts of each Y = 1 primary that add up to
            // the white.
            val inverseMatrix = ColorUtils.invertMatrix3(matrix)
            val vs = ColorUtils.multiplyMatrixVector(inverseMatrix, vb)

            for (i in 0..2) {
                for (j in 0..2) {
                    // Column j is scaled by vs[j], so each row sum of the result equals the
                    // matching component of the white's XYZ.
                    rgbToXyzMatrix[i][j] = matrix[i][j] * vs[j]
                }
            }
            return rgbToXyzMatrix
        }
    }
}
