/*
 * Scores how close a captured audio waveform is to an ideal square wave and keeps one score per
 * profile tried, all in static state shared by every caller. The expected order is setProfileIndex
 * to arm capture, then setWaveformData to copy the first capture after arming, then
 * analyzeWaveform. analyzeWaveform builds a sign-only reference of 1, -1 or 0, scales the capture
 * by its own peak and trough, and queues the mean squared difference with the profile and the
 * current config. setStructConfigParameters must be called before analyzeWaveform, because the
 * queued config's baud rate is read there. The choose methods then pick a queued result by score
 * thresholds, or return null.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * @hide
 *
 */

public class WaveformAnalyze
{
	static public boolean needAnalyze = false;          //真的触发某次波形行为，
	static public boolean readyForAnalyze = false;      //等待处理中的标志位
	static public StructConfigParameters structConfigParameters = null;   //全局变量。暂时...

	//effective data
	static private short[] waveformData = null;			//原始数据
	static private double[] waveformDataFromReader = null;      //经过标准化的采样值
	static private double[] waveformDataExpected = null;        //原始数据经过标准化的期望值

	static private int indexOfProfile = -1;             //触发时的profile
	static public String strProfileName = "";           //触发时的profile名字

	/**
	 * Grows by one entry per successful analysis and is emptied only by clearResults; the getter
	 * returns this live list itself.
	 */
	static private List<WaveformAnalyzeResult> queueAnalyzeResult = new ArrayList<WaveformAnalyzeResult>();     //保存分析结果
	static public List<WaveformAnalyzeResult> getqueueAnalyzeResult()
	{
		return queueAnalyzeResult;
	}

	static public void setProfileIndex(int indexOfProfile)
	{
		// Arms the next setWaveformData call; the index is stored with the result that follows.
		WaveformAnalyze.needAnalyze = true;
		WaveformAnalyze.indexOfProfile = indexOfProfile;
	}

	static public void setProfileName(String str)
	{
		WaveformAnalyze.strProfileName = str;
	}

	static public void setStructConfigParameters(StructConfigParameters s)
	{
		WaveformAnalyze.structConfigParameters = s;
	}

	static public void setWaveformData(short[] data)
	{
		if(needAnalyze == false)	//没有通过setProfileIndex通知
		{
			return;
		}
		else if(data == null)
		{
			return;
		}

		// The data is copied, so the caller may reuse its buffer. Disarming here drops later
		// captures until setProfileIndex runs again.
		waveformData = null;
		waveformData = new short[data.length];
		System.arraycopy(data, 0, waveformData, 0, data.length);
		needAnalyze = false;
		readyForAnalyze = true;
	}

	//清除数据，但是不影响queueAnalyzeResult
	static public void clearWaveform()
	{
		indexOfProfile = -1;
		waveformData = null;
		waveformDataFromReader = null;
		waveformDataExpected = null;
		needAnalyze = false;
		readyForAnalyze = false;
	}

	//清除队列
	static public void clearResults()
	{
		queueAnalyzeResult.clear();
	}


	/**
	 * Returns -1 when nothing is waiting. Otherwise it returns the mean squared score, which is
	 * below 1 before any baud-rate offset; a lower score means closer to the square wave.
	 */
	static public double analyzeWaveform()
	{
		if(readyForAnalyze == false)
		{
			return -1;
		}

		long start = System.currentTimeMillis();

		//update waveformDataExpected
		createStandardWaveform();
		//analyze
		double result = waveformAnalyze();
		// waveformAnalyze yields -1 when normalisation was skipped; that capture is dropped and
		// nothing is queued.
		if(result < 0)
		{
			clearWaveform();
			return -1;
		}
		WaveformAnalyzeResult r = new WaveformAnalyzeResult(indexOfProfile, result);
		r.strProfileName = strProfileName;
		r.structConfigParameters =  structConfigParameters;

		//test add 4800 2400
		if(r.structConfigParameters.getBaudRate() == 4800){
			result+=0.02;
			r.resultOfAnalyze+=0.02;
		}else if(r.structConfigParameters.getBaudRate() == 2400){
			result+=0.04;
			r.resultOfAnalyze+=0.04;
		}

		//push data
		queueAnalyzeResult.add(r);
		//clear raw data
		clearWaveform();
		Log.d("***~~~***", "===================================");
		Log.d("***~~~***", "Waveform Analyze last " + Common.getTimeInfoMs(start)+" s");
		//return the final result
		return  result;
	}
	
	static public WaveformAnalyzeResult chooseOneBest()
	{
		return chooseOneBestdefault();
	}
	/**
	 * A single entry is returned whatever its score. With more entries the lowest score wins, the
	 * earliest on ties, but only if it is at most 0.3. For example, scores 0.4, 0.12 and 0.2
	 * return the second entry, while 0.4 and 0.35 return null.
	 */
	static public WaveformAnalyzeResult chooseOneBestdefault()
	{
		int indexOfBest = 0;
		WaveformAnalyzeResult r = null;
		double min = 0;

		int nSize = queueAnalyzeResult.size();
		if(nSize<=0)
			return r;

		if(nSize ==1)
		{
			indexOfBest = 0;
			r = queueAnalyzeResult.get(indexOfBest);
			return r;
		}

		r = queueAnalyzeResult.get(indexOfBest);
		min = r.resultOfAnalyze;

		for(int i = 1; i < nSize;++i)
		{
			r = queueAnalyzeResult.get(i);
			if(min > r.resultOfAnalyze)
			{
				min = r.resultOfAnalyze;
				indexOfBest = i;
			}
		}

		if(min <=0.3)
		{
			return queueAnalyzeResult.get(indexOfBest);
		}
		else
		{
			return null;
		}
	}
	/**
	 * Tracks three minima in one pass. It returns the overall best if that is at most 0.05, else
	 * the best 4800-baud entry if under 0.10, else the best 44100 Hz entry if under 0.18, else the
	 * overall best anyway, so it returns null only for an empty queue. The 4800 and 44100 minima
	 * start from entry 0 whatever its settings, so entry 0 can come back from those branches.
	 */
	static private WaveformAnalyzeResult chooseOneBestForSamsung()
	{
		int indexOfBest = 0;
		int indexOfStep4800 = 0;
		int indexOfFrequence44100 = 0;
		WaveformAnalyzeResult r = null;
		double minAll = 0;
		double min4800 = 0;
		double minFrequence44100 = 0;

		int nSize = queueAnalyzeResult.size();
		if(nSize<=0)
			return null;

		if(nSize ==1)
		{
			indexOfBest = 0;
			r = queueAnalyzeResult.get(indexOfBest);
			return r;
		}

		r = queueAnalyzeResult.get(indexOfBest);
		minAll = r.resultOfAnalyze;
		min4800 = r.resultOfAnalyze;
		minFrequence44100 = r.resultOfAnalyze;

		for(int i = 1; i < nSize;++i)
		{
			r = queueAnalyzeResult.get(i);

			//allBaudRate samsung check
			if(minAll > r.resultOfAnalyze)
			{
				minAll = r.resultOfAnalyze;
				indexOfBest = i;
			}
			//4800 samsung case check
			if(min4800 > r.resultOfAnalyze  &&
					r.structConfigParameters.getBaudRate()==4800)
			{
				min4800 = r.resultOfAnalyze;
				indexOfStep4800 = i;
			}
			//Frequency44100 samsung case check
			if(minFrequence44100 > r.resultOfAnalyze  &&
					r.structConfigParameters.getFrequenceInput()==44100)
			{
				minFrequence44100 = r.resultOfAnalyze;
				indexOfFrequence44100 = i;
			}
		}

		if(minAll <=0.05)
		{
			return queueAnalyzeResult.get(indexOfBest);
		}else if(min4800 < 0.10)
		{
			return queueAnalyzeResult.get(indexOfStep4800);
		}else if(minFrequence44100 < 0.18)
		{
			return queueAnalyzeResult.get(indexOfFrequence44100);
		}
		else
		{
			return queueAnalyzeResult.get(indexOfBest);
		}
	}
	/**
	 * Looks only at the newest entry and returns it if its score is at most 0.09.
	 */
	static public WaveformAnalyzeResult chooseOneBestRapidly()
	{
		WaveformAnalyzeResult r = null;
		
		int nSize = WaveformAnalyze.queueAnalyzeResult.size();
		if(nSize>0)
		{
			r = WaveformAnalyze.queueAnalyzeResult.get(nSize -1);	//最最近的
			if(r.resultOfAnalyze<=0.09)
				return r;
		}

		return null;
	}

	static public WaveformAnalyzeResult chooseOneBestMax3()
	{
		return null;
	}
	/**
	 * A newest entry under 0.06 is returned at once. Otherwise the lowest score is taken if under
	 * 0.09 with 3 to 5 entries, or if under 0.18 with more than 6 entries. With 1, 2 or exactly 6
	 * entries and no quick match, it returns null.
	 */
	static private WaveformAnalyzeResult chooseOneBest3Steps()
	{
		WaveformAnalyzeResult r = null;

		int indexOfBest = 0;
		double min = 0;

		int nSize = WaveformAnalyze.queueAnalyzeResult.size();
		if(nSize>0)
		{
			r = WaveformAnalyze.queueAnalyzeResult.get(nSize - 1);	//最最近的
			if(r.resultOfAnalyze<0.06)
				return r;
			else if(nSize>2 && nSize<6)		//大于2个小于6个，取最小值
			{
				indexOfBest = 0;
				r = queueAnalyzeResult.get(indexOfBest);
				min = r.resultOfAnalyze;

				for(int i = 1; i < nSize;++i)
				{
					r = queueAnalyzeResult.get(i);
					if(min > r.resultOfAnalyze)
					{
						min = r.resultOfAnalyze;
						indexOfBest = i;
					}
				}

				if(min <0.09)
				{
					return queueAnalyzeResult.get(indexOfBest);
				}
			}
			else if(nSize>6)		//大于6次，取最小值的
			{
				indexOfBest = 0;
				r = queueAnalyzeResult.get(indexOfBest);
				min = r.resultOfAnalyze;

				for(int i = 1; i < nSize;++i)
				{
					r = queueAnalyzeResult.get(i);
					if(min > r.resultOfAnalyze)
					{
						min = r.resultOfAnalyze;
						indexOfBest = i;
					}
				}
				if(min <0.18)
					return queueAnalyzeResult.get(indexOfBest);
			}
		}

		return null;
	}





	//Calibration waveform data:1 fill up
	static public short[] calibrationWaveformData(short[] data)
	{
		// Returns a squared-off copy in which each positive sample becomes the peak, each negative
		// one becomes the trough, and zero stays zero. Peak and trough start at 0, so {3,-2,5}
		// gives {5,-2,5}. A null array throws NullPointerException here.
		int len = data.length;
		short[] dataR = new short[len];

		short maxValue = 0;
		short minValue = 0;
		for(int i = 0;i < len;++i)
		{
			short value = data[i];
			if (value > maxValue)
			{
				maxValue = value;
			}
			if (value < minValue)
			{
				minValue = value;
			}
		}

		for(int i = 0;i < len;++i)
		{
			short value  = data[i];
			if(value > 0)
			{
				dataR[i] = maxValue;
			}
			else if(value < 0)
			{
				dataR[i] = minValue;
			}
			else
			{
				dataR[i] = 0;
			}
		}

		return dataR;
	}

	//更新 waveformDataExpected
	static private void createStandardWaveform()
	{
		// Runs only after readyForAnalyze is set, so waveformData is present. The same pass builds
		// the sign-only reference and finds the peak and trough for normalizeWaveform.
		int len = waveformData.length;
		waveformDataExpected = null;
		waveformDataExpected = new double[len];

		short maxValue = 0;
		short minValue = 0;

		for(int i = 0;i < len;++i)
		{
			short value = waveformData[i];

			if (value > maxValue)
			{
				maxValue = value;
			}
			if (value < minValue)
			{
				minValue = value;
			}

			if(value > 0)
			{
				waveformDataExpected[i] = 1;
			}
			else if(value < 0)
			{
				waveformDataExpected[i] = -1;
			}
			else
			{
				waveformDataExpected[i] = 0;
			}
		}
		//正规化  形成 waveformDataFromReader
		normalizeWaveform(maxValue, minValue);
	}

	static private void normalizeWaveform(short maxValue, short minValue)
	{
		int len;

		// With no negative sample the trough stays 0, and the method returns without filling
		// waveformDataFromReader, so waveformAnalyze yields -1.
		if(minValue==0 || minValue == 0)
			return;
		len = waveformData.length;
		waveformDataFromReader = null;
		waveformDataFromReader = new double[len];

		for(int i = 0; i < len;i++)
		{
			short value = waveformData[i];

			if(value > 0)
			{
				// Positive samples map into (0,1] and negative ones into [-1,0), each scaled by
				// its own extreme. With peak 200 and trough -100, a sample of 100 becomes 0.5 and
				// -50 becomes -0.5.
				waveformDataFromReader[i] = (double)value / (double)maxValue;
			}
			else if(value < 0)
			{
				waveformDataFromReader[i] = -(double)value / (double)minValue;
			}
			else
			{
				waveformDataFromReader[i] = 0;
			}
		}
	}

	static private double waveformAnalyze()
	{
		if(waveformDataFromReader == null || waveformDataExpected == null)
			return -1;

		// Averages the squared gap to the reference. For example, {200,100,-100,-50} normalises to
		// {1,0.5,-1,-0.5} against {1,1,-1,-1}, giving (0+0.25+0+0.25)/4 = 0.125.
		int len = waveformData.length;

		double result = 0;
		for(int i = 0; i < len;i++)
		{
			result += ((waveformDataFromReader[i] - waveformDataExpected[i]) *
					(waveformDataFromReader[i] - waveformDataExpected[i]));
		}
		result /= len;

		// The buffers are dropped after scoring; the clearWaveform call in analyzeWaveform also
		// resets the index and flags.
		waveformData = null;
		waveformDataFromReader = null;
		waveformDataExpected = null;

		return result;
	}

	/**
	 * Holds one queued score; resultOfAnalyze already includes any baud-rate offset.
	 */
	static public class WaveformAnalyzeResult
	{
		public int indexOfProfile;
		public double resultOfAnalyze;
		public String strProfileName = "";
		public StructConfigParameters structConfigParameters = null;

		public WaveformAnalyzeResult(int indexOfProfile, double result)
		{
			this.indexOfProfile = indexOfProfile;
			this.resultOfAnalyze = result;
		}
	}
}
