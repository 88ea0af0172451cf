/*
 * Turns raw reading bytes from a probe into display text. A Probe is built with a type number, and
 * newReading uses that number to pick the byte layout and format string, while toString uses it to
 * pick a short label. The units field holds a code that setModeData fills from the first byte of
 * its argument. newReading uses that code for every unit label, and calculateWetBulb uses it to
 * choose Fahrenheit handling, so setModeData must run before readings are formatted. Until then
 * the code is 0, which units() shows as "mils".
 */
package com.garrobex.scanners;

public class Probe 
{
    public static final String UUID_SERV          = "5347aac0-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_probe_type    = "5347aac1-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_probe_sn      = "5347aac2-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_reading       = "5347aac7-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_reading_enable= "5347aac6-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_modes         = "5347aac8-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_reset_poweroff= "5347aad1-fb94-11e2-a8e4-f23c91aec05e";


	/**
	 * number selects the layout in newReading and the label in toString, sn is only stored and
	 * returned, and units is a code that units() turns into text.
	 */
	private int number,sn,units;
			

	/**
	 * Unboxes the Float, so a null argument throws NullPointerException; for example, 100 gives
	 * 100*9/5+32 = 212.
	 */
	public static Float CtoF(Float temp)
	{
		return ((temp * 9) / 5) + 32; 
	}
	
	
	/**
	 * Inverse of CtoF: 212 gives (212-32)*5/9 = 100.
	 */
	public static Float FtoC(Float temp)
	{
		return ((temp - 32) * 5) / 9; 
	}

	
	
	/**
	 * Works in degrees C and reads units to decide whether to convert the inputs first and the
	 * result back. Worked example with T=25, RH=50, Tdp=13.9: Es = 0.5*0.611*exp(1.646) ≈ 1.584, s
	 * ≈ 1.584*4098/251.2² ≈ 0.1029, and W ≈ (1.672+1.430)/0.1697 ≈ 18.27.
	 */
	private Float calculateWetBulb(Float dryBulbTemp, Float humidity, Float dewPt)
	{
		/*
		W = (T*g + s*Tdp) / (s + g);  where
		s = Es*4098/(237.3+Tdp)^2
		Es = RH/100 * 0.611*exp(17.27*T/(T+237.3))
		g = 0.0668745

		T is the dry bulb temperature, Tdp is the dewpoint temperature,
		W is the wet bulb temperature
		*/
		float Es, s, num, denom, W;
				
			// Calculation formula always done with degree C
		W = 0.0f;
		// Code 5 is the one that units() labels "F", so inputs are converted to Celsius here and
		// the result is converted back below.
		if (units == 5) //Fahrenheit
		{
			dryBulbTemp = FtoC(dryBulbTemp);
			dewPt 		= FtoC(dewPt);
		}
		
		Es = humidity / 100.0f * 0.611f *
					  Float.valueOf((float)Math.exp(17.27f * dryBulbTemp / (dryBulbTemp + 237.3f)));
		
		
		s = (Es * 4098.0f) 	/
				 (float)Math.pow(237.3f + dewPt, 2.0);			

		
		
		num = (dryBulbTemp * 0.0668745f + s * dewPt);
		denom = (s + 0.0668745f);
		
		// If the denominator is exactly zero, W keeps its initial 0.0 rather than dividing.
		if (denom != 0.0f)
			W = num / denom;

		
		if (units == 5) //Fahrenheit
			W = CtoF(W);
		
		
		return W;
	}

	
	
	/**
	 * Only the type number is set here; sn and units stay 0 until setSn and setModeData are
	 * called.
	 */
	public Probe(int nr) 
	{
		number = nr;
	}

	
	
	public int getSn()
	{
		return sn;
	}
	
	
	
	public int getUnits() 
	{
			return units;
	}

	
	
	/**
	 * The byte array must be at least as long as the chosen layout (6, 20, 15, 9 or 10 bytes), or
	 * indexing throws ArrayIndexOutOfBoundsException. Types that toString knows but this switch
	 * does not list, such as 57 or 61, fall to default and return an empty string.
	 */
	public String newReading(byte[] value)
	{
		switch(number) 
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 48:
			case 49:
			case 50:
			case 51:
			case 55:
			case 56:
			case 64:
			case 67:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 76:
			{
				// Four bytes are read little-endian and reinterpreted as an IEEE float; bytes 00
				// 00 80 3F give 0x3F800000 = 1.0. With places 2, substrate byte 0 and units 0, the
				// result is "F 1.00 mils".
				float reading = Float.intBitsToFloat( ((value[0] & 0xFF) | (value[1] & 0xFF) << 8 | (value[2] & 0xFF) << 16 | (value[3] & 0xFF) << 24));
				int places = value[4] & 0xFF;
				char substrate = substrate(value[5] & 0xFF);
				// This local shadows the field, which is why the field is reached through
				// this.units.
				String units = units(this.units);
			
				return String.format("%s %." + places + "f %s", substrate, reading, units);
			}

			case 24:
			case 25:
			case 54:
			case 63:
			case 66:
			case 69:
			{
				// Four little-endian floats sit at offsets 0, 4, 8 and 12, and their decimal
				// places are in bytes 16 to 19. The wet bulb value is derived from Ta, RH and Td
				// only; Ts plays no part in it.
				Float tempA = Float.intBitsToFloat( ((value[0] & 0xFF) | (value[1] & 0xFF) << 8 | (value[2] & 0xFF) << 16 | (value[3] & 0xFF) << 24));
				Float tempS = Float.intBitsToFloat( ((value[4] & 0xFF) | (value[5] & 0xFF) << 8 | (value[6] & 0xFF) << 16 | (value[7] & 0xFF) << 24));
				Float RH = Float.intBitsToFloat(((value[8] & 0xFF) | (value[9] & 0xFF) << 8 | (value[10] & 0xFF) << 16 | (value[11] & 0xFF) << 24));
				Float dewPoint = Float.intBitsToFloat( ((value[12] & 0xFF) | (value[13] & 0xFF) << 8 | (value[14] & 0xFF) << 16 | (value[15] & 0xFF) << 24));
				Float wetBulb = calculateWetBulb(tempA, RH, dewPoint);
				int places = value[16] & 0xFF;
				int tempSPlaces = value[17] & 0xFF;
				int RHPlaces = value[18] & 0xFF;
				int dewPointPlaces = value[19] & 0xFF;				
				String units = units(this.units);
			
				// Tw reuses Ta's places. RH is always labelled with a literal "%" instead of the
				// units code.
				return String.format("Ta %." + places + "f %s | Ts %." + tempSPlaces + "f %s | RH %." + RHPlaces + "f %s | Td %." + dewPointPlaces + "f %s | Tw %." + places + "f %s", tempA, units, tempS, units, RH, "%", dewPoint, units, wetBulb, units);
			}
				

			case 45:
			case 46:
			case 47:
			{
				// Three floats are followed by one places byte per layer at bytes 12 to 14. The
				// output ends with a trailing " | ".
				Float layer1 = Float.intBitsToFloat( ((value[0] & 0xFF) | (value[1] & 0xFF) << 8 | (value[2] & 0xFF) << 16 | (value[3] & 0xFF) << 24));
				Float layer2 = Float.intBitsToFloat( ((value[4] & 0xFF) | (value[5] & 0xFF) << 8 | (value[6] & 0xFF) << 16 | (value[7] & 0xFF) << 24));
				Float layer3 = Float.intBitsToFloat( ((value[8] & 0xFF) | (value[9] & 0xFF) << 8 | (value[10] & 0xFF) << 16 | (value[11] & 0xFF) << 24));
				int layer1Places = value[12] & 0xFF;
				int layer2Places = value[13] & 0xFF;
				int layer3Places = value[14] & 0xFF;
				String units = units(this.units);
			
				return String.format("Layer1 %." + layer1Places + "f %s | Layer2 %." + layer2Places + "f %s | Layer3 %." + layer3Places + "f %s | ", layer1, units, layer2, units, layer3, units);
			}
		
			case 52:
			case 53: 
			{
				// One places byte, at offset 8, sets the precision for both H and HL.
				Float H = Float.intBitsToFloat(((value[0] & 0xFF) | (value[1] & 0xFF) << 8 | (value[2] & 0xFF) << 16 | (value[3] & 0xFF) << 24));
				Float HL = Float.intBitsToFloat( ((value[4] & 0xFF) | (value[5] & 0xFF) << 8 | (value[6] & 0xFF) << 16 | (value[7] & 0xFF) << 24));
				int places = value[8] & 0xFF;
				String units = units(this.units);
	
				return String.format("H %." + places + "f %s | HL %." + places + "f %s", H, units, HL, units);
			}

			case 58:
			case 59:
			{
				// Only the peak takes the units label; the width is always printed with "s".
				Float peak = Float.intBitsToFloat( ((value[0] & 0xFF) | (value[1] & 0xFF) << 8 | (value[2] & 0xFF) << 16 | (value[3] & 0xFF) << 24));
				Float width = Float.intBitsToFloat( ((value[4] & 0xFF) | (value[5] & 0xFF) << 8 | (value[6] & 0xFF) << 16 | (value[7] & 0xFF) << 24));
				int peakPlaces = value[8] & 0xFF;
				int widthPlaces = value[9] & 0xFF;
				String units = units(this.units);
	
				return String.format("%." + peakPlaces + "f %s | %." + widthPlaces + "f s", peak, units, width);
			}

			case 60:
			{
				Float N = Float.intBitsToFloat( ((value[0] & 0xFF) | (value[1] & 0xFF) << 8 | (value[2] & 0xFF) << 16 | (value[3] & 0xFF) << 24));
				Float ZN = Float.intBitsToFloat( ((value[4] & 0xFF) | (value[5] & 0xFF) << 8 | (value[6] & 0xFF) << 16 | (value[7] & 0xFF) << 24));
				int NPlaces = value[8] & 0xFF;
				int ZNPlaces = value[9] & 0xFF;
				String units = units(this.units);
	
				// If ZN decodes to NaN, only N is printed, without its "N" prefix.
				if (Float.valueOf(ZN).isNaN())
					return String.format("%." + NPlaces + "f %s", N, units);
				
				return String.format("N %." + NPlaces + "f %s | Zn %." + ZNPlaces + "f %s", N, units, ZN, units);
			}
	
			default:
				return "";
	   }
	}


	
	/**
	 * Only the first byte is kept. Since Java bytes are signed, values above 127 are stored as
	 * negative codes, for which units() returns an empty string.
	 */
	public void setModeData(byte[] value) 
	{
		units = value[0];
	}

	
	
	public void setSn(int sn) 
	{
		this.sn = sn;
	}

	
	
	/**
	 * Several numbers share a label: 14 and 27 both give "FTS", 25 and 54 both give "DPM", and 44
	 * and 73 both give "UTG-M". Number 75 and any unlisted number give "UNKNOWN".
	 */
	@Override
	public String toString() 
	{
		switch(number) 
		{
			case 1:
				return "F";
			case 2:
				return "N";
			case 3:
				return "FN";
			case 4:
				return "FT";
			case 5:
				return "FS";
			case 6:
				return "NS";
			case 7:
				return "FNS";
			case 8:
				return "F0S";
			case 9:
				return "F45S";
			case 10:
				return "F90S";
			case 11:
				return "N0S";
			case 12:
				return "N45S";
			case 13:
				return "N90S";
			case 14:
				return "FTS";
			case 15:
				return "NTS";
			case 16:
				return "FNTS";
			case 17:
				return "FHS";
			case 18:
				return "NHS";
			case 19:
				return "FRS";
			case 20:
				return "NRS";
			case 21:
				return "FNRS";
			case 22:
				return "SPFS";
			case 23:
				return "NAS";
			case 24:
				return "AH";
			case 25:
				return "DPM";
			case 26:
				return "UTS";
			case 27:
				return "FTS";
			case 28:
				return "FNTS";
			case 29:
				return "UCA";
			case 30:
				return "UCB";
			case 31:
				return "UCC";
			case 32:
				return "UCD";
			case 33:
				return "FKS";
			case 34:
				return "FP";
			case 35:
				return "NP";
			case 36:
				return "FNP";
			case 37:
				return "FW";
			case 38:
				return "NW";
			case 39:
				return "FNW";
			case 40:
				return "NKS";
			case 41:
				return "PC";
			case 42:
				return "SPG";
			case 43:
				return "UTG-C";
			case 44:
				return "UTG-M";
			case 45:
				return "200-B";
			case 46:
				return "200-C";
			case 47:
				return "200-D";
			case 48:
				return "FTHS";
			case 49:
				return "FLS";
			case 50:
				return "FNGS";
			case 51:
				return "FHXS";
			case 52:
				return "RTR-H";
			case 53:
				return "RTR-P";
			case 54:
				return "DPM";
			case 55:
				return "FXS";
			case 56:
				return "SPG-CS";
			case 57:
				return "ATA";
			case 58:
				return "SHD-D";
			case 59:
				return "SHD-A";
			case 60:
				return "FNDS";
			case 61:
				return "SST";
			case 62:
				return "DPM-A";
			case 63:
				return "DPM-D";
			case 64:
				return "SPG-TS";
			case 65:
				return "RTR-3D";
			case 66:
				return "DPM-IR";
			case 67:
				return "IRT";
			case 68:
				return "CMMIS";
			case 69:
				return "DPMR";
			case 70:
				return "BHI";
			case 71:
				return "UTG-P";
			case 72:
				return "SPG-OS";
			case 73:
				return "UTG-M";
			case 74:
				return "UTG-CLF";
			case 76:
				return "UTG-CA";
			default: 
				return "UNKNOWN";
		}
	}

	
	
	/**
	 * Maps codes 0 to 35 to unit text; any other code returns an empty string.
	 */
	public String units(int unit) 
	{
		switch( unit ) 
		{
			case 0:
				return "mils";
			case 1:
				return "microns";		
			case 2:
				return "mm";
			case 3:
				return "inch";
			case 4:
				return "C";
			case 5:
				return "F";
			case 6:
				return "%";
			case 7:
				return "/inch^2";
			case 8:
				return "/mm^2";
			case 9:
				return "psi";
			case 10:
				return "MPa";
			case 11:
				return "N/mm^2";
			case 12:
				return "N";
			case 13:
				return "s";
			case 14:
				return "psi/s";
			case 15:
				return "MPa/s";
			case 16:
				return "N/mm^2/s";
			case 17:
				return "N/s";
			case 18:
				return "Shore D";
			case 19:
				return "Shore A";
			case 20:
				return "barcol";
			case 21:
				return "uS/cm";
			case 22:
				return "mg NaCl/m^2";
			case 23:
				return "ug NaCl/cm^2";
			case 24:
				return "mg Cl/m^2";
			case 25:
				return "ug Cl/cm^2";
			case 26:
				return "ml";
			case 27:
				return "1/mm";
			case 28:
				return "1/cm";
			case 29:
				return "1/in";
			case 30:
				return "m/s";
			case 31:
				return "ft/s";
			case 32:
				return "km/hr";
			case 33:
				return "mph";
			case 34:
				return "kn";
			case 35:
				return "ft/min";
		}
		return "";
	}

	
	
	/**
	 * Any byte value other than 0 or 1 gives a space, so the formatted reading then begins with a
	 * blank.
	 */
	private char substrate(int substrate) 
	{
		switch(substrate) 
		{
			case 0:
				return 'F';
			case 1:
				return 'N';
			default:
				return ' ';
		}
	}
}
