package com.dalsatra.universalsdk

import kotlin.math.pow

/**
 * Spectral data as exported by the Nix Universal SDK.
 */
class SpectralData (
    override val lambda: IntArray,
    override val value: FloatArray,
    override val mode: ScanMode = ScanMode.M2
): ISpectralData {
    /**
     * Assumes evenly spaced wavelengths and reads the spacing from the first pair, e.g. 400, 410
     * gives 10. Fewer than two wavelengths gives -1.
     */
    override val interval: Int
        get() = if (lambda.size < 2) -1 else lambda[1] - lambda[0]

    /**
     * Converts to colorimetric data with the provided [reference] and [type].
     * Available only for color data created from 10nm interval spectral data.
     */
    override fun toColorData(reference: ReferenceWhite, type: IColorData.ColorType): IColorData? {
        // The spectral-to-XYZ step works only on 10 nm data with one value per wavelength;
        // anything else gives null, not a partial result.
        if (interval != 10 || lambda.size != value.size) return null
        val xyzData = ColorUtils.spectral10ToXyz(
            lambda = lambda,
            reflectance = value,
            illuminant = reference.illuminant ?: return null,
            observer = reference.observer ?: return null
        )
        return ColorData(xyzData, reference, mode).convertTo(type)
    }

    /**
     * Converts to an RGB value (sRGB), with the provided [reference] for the XYZ conversion.
     * Available only for color data created from 10nm interval spectral data.
     */
    override fun toRgbValue(reference: ReferenceWhite): IntArray? =
        toColorData(reference, IColorData.ColorType.CIEXYZ)?.let {
            // Reuses the XYZ conversion, so null from that step also gives null here.
            ColorUtils.xyzToSrgb(it.value, reference.xyz)
        }

    // Natural cubic spline internal data.
    //////////////////////////////////////

    private var thirdDerivatives: FloatArray? = null
    private var splineSecondDerivatives: FloatArray? = null
    private var slopes: FloatArray? = null

    /**
     * Interpolates at the wavelength [lT].
     * Returns NaN if the interpolation fails.
     */
    override fun interpolate(lT: Float): Float {
        // Needs at least two matching samples; otherwise no interval exists and NaN is returned.
        if (value.size < 2 || value.size != lambda.size) return Float.NaN
        // The spline data is built once and cached in the three fields, so later calls only pay
        // for the interval lookup and evaluation.
        if (slopes == null
            || splineSecondDerivatives == null
            || thirdDerivatives == null
            && value.size >= 2 && value.size == lambda.size) {
            val h = FloatArray(value.size - 1) // Interval size
            // One unknown per interior knot, because the end second derivatives are fixed at zero.
            // With lambda 400, 410, 420, h is [10, 10], n is 1 and the single diagonal entry is
            // 40.
            val n = value.size - 2 // Tri-diagonal matrix size

            val subdiagonal = FloatArray(n)
            val diagonal = FloatArray(n)
            val superdiagonal = FloatArray(n)
            val rightHandSide = FloatArray(n)
            val coefficient = FloatArray(n)

            val secondDerivatives = FloatArray(value.size)
            val thirdDerivativesLocal = FloatArray(value.size - 1)
            val slopesLocal = FloatArray(value.size - 1)

            // Compute intervals.
            for (index in h.indices) {
                h[index] = (lambda[index + 1] - lambda[index]).toFloat()
            }

            // Fill tri-diagonal matrix
            for (index in 0 until n) {
                diagonal[index] = 2f * h[index] + 2f * h[index + 1]
                superdiagonal[index] = if (index < n) h[index + 1] else 0f
                subdiagonal[index] = if (index > 0) h[index] else 0f

                // RHS - 6 * difference of neighbouring difference quotients
                rightHandSide[index] = 6 * ((value[index + 2] - value[index + 1]) / h[index + 1] - (value[index + 1] - value[index]) / h[index])
            }

            // Solve the tri-diagonal system (Thomas algorithm)
            for (index in 1 until n) {
                // Forward elimination removes the subdiagonal row by row. It assumes no diagonal
                // becomes zero, which holds while lambda strictly increases.
                coefficient[index] = subdiagonal[index] / diagonal[index - 1]
                diagonal[index] -= coefficient[index] * superdiagonal[index - 1]
                rightHandSide[index] -= coefficient[index] * rightHandSide[index - 1]
            }

            // Back substitution - calculate second derivatives (y'')
            secondDerivatives[0] = 0f // Natural spline condition
            secondDerivatives[value.size - 1] = 0f // Natural spline condition
            // Solves the last interior unknown first, then back-substitutes downwards. With only
            // two samples n is 0 and all second derivatives stay zero, so the result is a straight
            // line.
            if (n > 0) secondDerivatives[n] = rightHandSide[n - 1] / diagonal[n - 1]

            for (index in n - 1 downTo 1) {
                secondDerivatives[index] = (rightHandSide[index - 1] - superdiagonal[index - 1] * secondDerivatives[index + 1]) / diagonal[index - 1]
            }

            // Calculate the slopes and third derivatives.
            for (index in 0 until lambda.size - 1) {
                // Slope of the cubic at the left knot of each interval, derived from the secant
                // and the second derivatives at both ends.
                slopesLocal[index] =
                    (value[index + 1] - value[index]) / h[index] -
                            (2 * secondDerivatives[index] + secondDerivatives[index + 1]) * h[index] / 6
                // Change in second derivative per unit wavelength, used as the coefficient of the
                // cubic term.
                thirdDerivativesLocal[index] =
                    (secondDerivatives[index + 1] - secondDerivatives[index]) / h[index]
            }

            thirdDerivatives = thirdDerivativesLocal
            splineSecondDerivatives = secondDerivatives
            slopes = slopesLocal
        }

        // Find the index of the interval where the wavelength lies
        var lowerIndex = 0
        // Keeps the last knot at or below lT, but only up to size - 2, so each interval has a
        // right neighbour. Wavelengths below the first knot use interval 0 and those above the
        // last use the final interval, extrapolating the end cubics.
        for (index in 0 until lambda.size - 1) {
            if (lambda[index] <= lT) lowerIndex = index
        }

        // Calculate interpolated value.
        val delta = lT - lambda[lowerIndex]
        val s = thirdDerivatives?.get(lowerIndex) ?: 0f
        val sd2 = splineSecondDerivatives?.get(lowerIndex) ?: 0f
        val c = slopes?.get(lowerIndex) ?: 0f

        // Evaluates the cubic for the chosen interval at offset delta from its left knot; at delta
        // = 0 this is value[lowerIndex], so the curve passes through every sample.
        return s * delta.pow(3) / 6 + (sd2 * 0.5f * delta.pow(2) + (c * delta + value[lowerIndex]))
    }
}
