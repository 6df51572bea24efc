/*
 * Decodes a signal captured as 16-bit audio samples into bytes and hands them to a MsgReceiver.
 * wavDataParser is the entry point. wavSearchData cuts the burst out of each buffer and holds
 * bursts that touch the buffer end in _listData until a later buffer continues them.
 * wavgetDataFromWaveParser then finds a preamble with wavPreAmbleProcess, sets the decode
 * thresholds from the amplitude measured there, and runs one of two pulse-width decoders chosen by
 * iParserSwithch. The band, run-length and rate setters and setMsgReceiver must be called first,
 * because the receiver is used for logging without a null check; when saving is enabled each
 * decoded segment is also written to a WAV file after older recordings are pruned, and
 * convertBBWave separately reshapes a waveform into two levels.
 */
package IDTech.MSR.uniMag.UniMagTools;

import IDTech.MSR.uniMag.WaveformAnalyze;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Instances carry state from one buffer to the next (held segments, flags, the measured amplitude
 * and the file counter), so one instance should follow one stream of buffers in order.
 */
public class wavParser
{
	/**
	 * Largest sample of the most recently measured preamble window; wavDynamicAdjustThreshold
	 * halves it into highThreshold.
	 */
	private short currentMaxAmp = 0;

	/**
	 * Smallest sample of that window, halved into lowThreshold.
	 */
	private short currentMinAmp = 0;

	/**
	 * 0 selects wavDataParser2SUpDown and a negative-to-positive crossing in the preamble search;
	 * 1 selects wavDataParser2S and a positive-to-negative crossing; any other value uses the
	 * positive-to-negative crossing and runs no decoder.
	 */
	private int iParserSwithch = 0;

	/**
	 * _Low and _High bound the idle band: samples inside [_Low, _High] count as silence in
	 * wavSearchData, and the preamble scan starts at the first sample strictly outside it.
	 */
	private short _Low = 0;

	private short _High = 0;

	/**
	 * __Low and __High bound, exclusively, the quiet band that ends a burst: eight consecutive
	 * samples strictly between them mark its end in wavSearchData.
	 */
	private short __Low = 0;

	private short __High = 0;

	/**
	 * Decision levels for the decoders: a sample above highThreshold or below lowThreshold flips
	 * the level, and values between them keep it.
	 */
	private short highThreshold = 0;

	private short lowThreshold = 0;

	/**
	 * True when the burst in the current buffer begins within its first 10 samples, so it may
	 * continue a burst cut at the end of the previous buffer.
	 */
	private boolean _LeftFlag = false;

	/**
	 * True when the burst runs to within 15 samples of the buffer end, so it is held for the next
	 * buffer.
	 */
	private boolean _RightFlag = false;

	/**
	 * True while _listData holds a burst that may continue in the next buffer.
	 */
	private boolean _LastFlag = false;

	/**
	 * Run-length limits in samples: a half period of length n with minNum < n < maxNum is short,
	 * and any other length is long. convertBBWave also derives its search windows from them.
	 */
	private int minNum = 0;

	private int maxNum = 0;

	/**
	 * With the defaults, sampleRate / baudRate gives 5 samples per bit, and the preamble section
	 * spans 48000 * 10 / 9600 = 50 samples.
	 */
	private int sampleRate = 48000;

	private int baudRate = 9600;

	/**
	 * Divides the 30 ms offset used by wavAdjustDeviceApmBase, so it must not be zero.
	 */
	private short preAmbleFactor = 10;

	/**
	 * Sizes the preamble windows through the truncated ratio to baudRate (32000 / 9600 gives 3),
	 * and is written into the WAV header and the file name.
	 */
	private int frequenceAudio = 32000;

	/**
	 * Counter appended to recording names; it wraps from 1001 to 0, so it takes values 0 to 1000.
	 */
	private int indexxx = 0;

	private String _strSaveLogFilePath = null;

	private boolean _bSaveLog = false;

	/**
	 * Segments cut by wavSearchData that reached a buffer end, in arrival order; they are
	 * concatenated and cleared when the burst ends or is abandoned.
	 */
	private List<short[]> _listData = new ArrayList<short[]>();

	private MsgReceiver _mReaderHelper = null;

	/**
	 * Takes the decoded bytes and the log lines: uniMagSDKToolsHelper here, uniMagReaderHelper for
	 * the reader (IDTech.MSR.uniMag.wavParser).
	 */
	public interface MsgReceiver
	{
		/**
		 * Returning false makes wavgetDataFromWaveParser decode the calibrated waveform once more
		 * and deliver that result as well.
		 */
		boolean ProcessCommandReturn(byte[] data);

		/**
		 * Called once per decode attempt whatever the save setting; it also receives recording
		 * names and convertBBWave messages when saving is enabled.
		 */
		void WriteLogIntoFile(String message);
	}

	/**
	 * Returns the index where data after the preamble begins, or -1. It skips idle samples, jumps
	 * past the first active one and accepts a window whose samples sit mostly in bands around its
	 * peak and trough. From there it walks back to a zero crossing and turns the following half
	 * periods into ten bits, which it compares with Pamble. Each exact match moves the search past
	 * it; once a match has been seen, a later group within one bit of idea_Pamble ends the search.
	 * A larger mismatch, or running out of data, gives -1.
	 */
	private int wavPreAmbleProcess(short[] inputData, int dataLen)
	{
		int PREAMBLE_SEARCH_PNT = 15;
		int SORT_NUM = 10;
		// With the defaults, WINDOW_LEN = 10 * 3 = 30 samples and THRESHOLD_SPAN_PNT = 15 * 3 * 20
		// = 900, so the window starts 180 samples past the first active sample.
		int WINDOW_LEN = SORT_NUM * (int) ((float) this.frequenceAudio / (float) this.baudRate);
		int THRESHOLD_SPAN_PNT = PREAMBLE_SEARCH_PNT * (int) ((float) this.frequenceAudio / (float) this.baudRate)
				* 20;
		double _ThHlimit;
		double _ThLlimit;

		int PAMBLE_DATALEN = SORT_NUM;
		int preSample = this.sampleRate / this.baudRate;
		int PREAMBLE_ENDING_PNT = this.sampleRate * PAMBLE_DATALEN / this.baudRate;
		short[] _sort = new short[SORT_NUM];
		// Only an exact match of Pamble counts, because DistenceToPamble is 1 and the test below
		// is strict; idea_Pamble may differ in one bit.
		short[] Pamble = new short[] { 1, 1, 0, 0, 1, 1, 0, 0, 1, 0 };
		double DistenceToPamble = 1;

		short[] idea_Pamble = new short[] { 1, 0, 1, 1, 0, 1, 0, 0, 1, 0 };
		_ThHlimit = _High;
		_ThLlimit = _Low;

		// pambleFound records that an exact Pamble match was seen; iIdeaPreAmle keeps the crossing
		// where that match began.
		boolean pambleFound = false;
		int i = 0;
		int iIdeaPreAmle = 0;

		while (true)
		{
			// skip the samples that stay inside the idle band
			if (!(inputData[i] > _ThHlimit) && !(inputData[i] < _ThLlimit))
			{
				if (++i >= dataLen)
					return -1;
				continue;
			}

			// Example with the defaults: an active sample at i = 400 gives a window over samples
			// 580 to 609; a window reaching dataLen fails the search.
			int iPreAmle = THRESHOLD_SPAN_PNT / 5 + i;
			int windowEnd = iPreAmle + WINDOW_LEN;
			if (windowEnd >= dataLen)
				return -1;

			short maxData = inputData[iPreAmle];
			short minData = maxData;
			for (int j = iPreAmle; j < windowEnd; j++)
			{
				if (inputData[j] > maxData)
					maxData = inputData[j];
				if (inputData[j] < minData)
					minData = inputData[j];
			}
			// Kept for wavDynamicAdjustThreshold, which runs only after a successful search, so
			// the most recently measured window sets the decode thresholds.
			this.currentMaxAmp = maxData;
			this.currentMinAmp = minData;

			// The centers are the extremes divided by 1.4 and moved 5 away from zero. For example,
			// maxData 1400 and minData -1400 give 1005 and -1005, so the bands become (603, 1407)
			// and (-1407, -603).
			short _CenterUpVal = (short) (int) ((float) maxData / 1.4 + 5.0);
			short _CenterDownVal = (short) (int) ((float) minData / 1.4 - 5.0);

			// amplitude bands around the positive and the negative level
			double upHigh;
			double upLow;
			// Multiplying a negative center by 1.4 makes it lower, so the factors swap to keep
			// each low bound below its high bound.
			if (_CenterUpVal > 0)
			{
				upHigh = _CenterUpVal * 1.4;
				upLow = _CenterUpVal * 0.6;
			}
			else
			{
				upHigh = _CenterUpVal * 0.6;
				upLow = _CenterUpVal * 1.4;
			}
			double downHigh;
			double downLow;
			if (_CenterDownVal > 0)
			{
				downHigh = 1.4 * _CenterDownVal;
				downLow = _CenterDownVal * 0.6;
			}
			else
			{
				downLow = 1.4 * _CenterDownVal;
				downHigh = _CenterDownVal * 0.6;
			}

			// Counts of window samples that fall in the upper band, in the lower band, and in
			// neither.
			int _HL_Hcnt = 0;
			int _HL_Cnt = 0;
			int _HL_Zcnt = 0;
			for (int k1 = iPreAmle; k1 < windowEnd; k1++)
			{
				if ((inputData[k1] > upLow) && (inputData[k1] < upHigh))
				{
					_HL_Hcnt++;
				}
				else if ((inputData[k1] > downLow) && (inputData[k1] < downHigh))
				{
					_HL_Cnt++;
				}
				else
				{
					_HL_Zcnt++;
				}
			}
			double x_center = (float) WINDOW_LEN;
			// The window is accepted when at least 20% of its samples lie in each band and at most
			// 20% lie in neither, which is 6, 6 and 6 samples of a 30-sample window.
			if ((_HL_Hcnt >= x_center * 0.2) && (_HL_Cnt >= x_center * 0.2) && (_HL_Zcnt <= x_center * 0.2))
			{
				while (true)
				{
					// searchLen is twice the preamble span, 100 samples by default; if no crossing
					// qualifies that far back, the crossing is taken at iPreAmle itself.
					int searchLen = PREAMBLE_ENDING_PNT * 2;
					int k1 = iPreAmle - 1;
					int Z_START;
					// search backwards for the zero crossing that starts the preamble
					while (true)
					{
						if (k1 < iPreAmle - searchLen)
						{
							Z_START = iPreAmle;
							break;
						}
						// For switch 0 the crossing goes from negative to positive. The 2 *
						// preSample samples ending at k1 score +1 when negative and -1 otherwise,
						// and the crossing is kept when the score is at most preSample; with
						// preSample 5 that allows up to 7 negatives out of 10.
						if (iParserSwithch == 0)
						{
							if (inputData[k1] < 0)
							{
								Z_START = k1 + 1;
								if (inputData[Z_START] > 0)
								{
									int peamKnt = 0;
									for (int k2 = k1; k2 > k1 - preSample * 2; k2--)
									{
										if (inputData[k2] < 0)
											peamKnt++;
										else
											peamKnt--;
									}
									if (peamKnt <= preSample)
										break;
								}
							}
						}
						else if (inputData[k1] > 0)
						{
							// For other switch values the crossing goes from positive to negative.
							// Here the score counts positives and must stay below preSample, which
							// again allows at most 7 of 10.
							Z_START = k1 + 1;
							if (inputData[Z_START] < 0)
							{
								int peamKnt = 0;
								for (int k2 = k1; k2 > k1 - preSample * 2; k2--)
								{
									if (inputData[k2] > 0)
										peamKnt++;
									else
										peamKnt--;
								}
								if (peamKnt < preSample)
									break;
							}
						}
						k1--;
					}
					// Landing on the crossing of the previous match means no progress was made, so
					// the window is given up and the outer scan resumes past the matched copy.
					if (Z_START == iIdeaPreAmle)
					{
						break;
					}

					// The bits are read from the crossing over PREAMBLE_ENDING_PNT plus one bit of
					// samples, 55 with the defaults; a crossing too near the end gives -1.
					int sortEnd = Z_START + PREAMBLE_ENDING_PNT + preSample;
					if (sortEnd >= dataLen)
					{
						return -1;
					}

					int m = Z_START;
					int _sort_i = 0;
					// convert the half periods into preamble bits
					while (m < sortEnd)
					{
						int vvvv;
						if (inputData[m] > 0)
							vvvv = 1;
						else
							vvvv = -1;
						// Measures the run of samples that share the sign at m. Zeros are skipped
						// without being counted, and the run ends at the first sample of the other
						// sign.
						int k3 = m;
						int runCnt = 0;
						while (k3 <= inputData.length - 1)
						{
							if (inputData[k3] == 0)
							{
								k3++;
								continue;
							}
							if (inputData[k3] * vvvv > 0)
							{
								runCnt++;
								k3++;
								continue;
							}
							// A short run gives one symbol and a long run two, but only one is
							// written when fewer than three slots remain. With minNum 2 and maxNum
							// 8, runs of 5, 10 and 4 samples give +1, -1, -1, +1.
							if (runCnt > minNum && runCnt < maxNum)
							{
								_sort[_sort_i++] = (short) vvvv;
							}
							else
							{
								_sort[_sort_i] = (short) vvvv;
								if (_sort_i + 2 < SORT_NUM)
								{
									_sort[_sort_i + 1] = (short) vvvv;
									_sort_i += 2;
								}
								else
								{
									_sort_i++;
								}
							}
							// m points at the last sample of the run, so the m++ below starts the
							// next run at the sign change.
							m = k3 - 1;
							break;
						}
						// After ten symbols the signs become bits: for switch 0, positive is 1 and
						// negative is 0; for other values it is the reverse.
						if (_sort_i >= SORT_NUM)
						{
							for (int s = SORT_NUM - 1; s >= 0; s--)
							{
								if (_sort[s] == 1)
									_sort[s] = (short) (iParserSwithch == 0 ? 1 : 0);
								else
									_sort[s] = (short) (iParserSwithch == 0 ? 0 : 1);
							}
							break;
						}
						m++;
					}

					// _Pameta is the number of positions that differ from Pamble.
					int _Pameta = 0;
					for (int k = 0; k < SORT_NUM; k++)
						_Pameta += Pamble[k] ^ _sort[k];

					// On the first group this returns -1 unless the group equals Pamble. After a
					// match, a group within one bit of idea_Pamble returns iPreAmle + searchLen,
					// where iPreAmle is still one past the previous match; for example, 501 + 100
					// = 601.
					if (!(_Pameta < DistenceToPamble))
					{
						int m3 = 0;
						for (int k = 0; k < SORT_NUM; k++)
							m3 += idea_Pamble[k] ^ _sort[k];
						if (m3 > DistenceToPamble)
						{
							return -1;
						}
						if (pambleFound)
						{
							return iPreAmle + searchLen;
						}
						return -1;
					}
					// On an exact match the search restarts just past the decoded group and
					// remembers the crossing where this group began.
					iPreAmle = m + 1;
					Arrays.fill(_sort, (short) 0);
					iIdeaPreAmle = Z_START;
					pambleFound = true;
				}
			}
			// A rejected window, or one given up, resumes the outer scan at iPreAmle.
			Arrays.fill(_sort, (short) 0);
			i = iPreAmle;
		}
	}

	/**
	 * Places the decode levels halfway between zero and the measured extremes, so 1400 and -1400
	 * give 700 and -700. It relies on a wavPreAmbleProcess call having measured a window.
	 */
	private void wavDynamicAdjustThreshold()
	{
		this.highThreshold = (short) (this.currentMaxAmp / 2);
		this.lowThreshold = (short) (this.currentMinAmp / 2);
	}

	/**
	 * Returns the largest sample in a 30-sample window that starts 30 ms / preAmbleFactor into the
	 * buffer (index 144 with the defaults), or -1 if the buffer ends first. The maximum starts at
	 * 0, so a window with no positive sample gives 0.
	 */
	private short wavAdjustDeviceApmBase(short[] inputData, int dataLen)
	{
		int startpnt = ((this.sampleRate / 1000) * 30) / this.preAmbleFactor;
		int endpnt = startpnt + 30;
		int maxHeadValue = 0;
		int i = 0;

		if (endpnt >= dataLen)
			return -1;

		for (i = startpnt; i < endpnt; i++)
		{
			if (inputData[i] > maxHeadValue)
				maxHeadValue = inputData[i];
		}

		return (short) maxHeadValue;
	}

	public void set_Low(short low)
	{
		this._Low = low;
	}

	public void set_High(short _h)
	{
		this._High = _h;
	}

	public void set__Low(short strictlow)
	{
		this.__Low = strictlow;
	}

	public void set__High(short _h_)
	{
		this.__High = _h_;
	}

	public void setMin(short min)
	{
		this.minNum = min;
	}

	public void setMax(short max)
	{
		this.maxNum = max;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	/**
	 * baudRate divides sampleRate and frequenceAudio in the preamble search, so it must not be
	 * zero.
	 */
	public void setBaudRate(int baudRate)
	{
		this.baudRate = baudRate;
	}

	public void setPreAmbleFactor(short factor)
	{
		this.preAmbleFactor = factor;
	}

	/**
	 * Cuts the active burst out of one buffer. It returns the burst, or null while a burst is held
	 * for the next buffer or when nothing was found, and returns the held segments joined once the
	 * burst ends. The start is the sample before the first one outside [_Low, _High], and index 0
	 * is never tested. The end is the first run of eight samples inside the strict quiet band,
	 * tested every 8 samples, or the last active sample if that lies further on.
	 */
	private short[] wavSearchData(short[] inputData, int dataLen)
	{
		boolean _HL_Break = false;
		boolean success = false;

		int point = 0;
		int cursor = 0;
		int OOP_SI = 10;
		int startPoint = 0;
		int OOP_END_SI_NOISE = OOP_SI;
		int carriearOFFLen = 20;
		int data_length = 0;

		while (!_HL_Break)
		{
			if (_HL_Break == false)
				point += 1;

			// Fewer than OOP_SI samples left means this buffer holds no burst.
			if (point + OOP_SI > dataLen)
			{
				_HL_Break = true;
				success = false;
				continue;
			}
			if (inputData[point] >= this._Low && inputData[point] <= this._High)
				continue;

			startPoint = point - 1;
			// The first quiet test is at startPoint + 28 and then every 8 samples: a burst at
			// point 100 gives startPoint 99 and tests at 127, 135, 143 and so on. If the 10-sample
			// window passes dataLen, the burst runs to the buffer end.
			cursor = startPoint + carriearOFFLen;
			boolean endFound = false;
			// look for eight quiet samples that end the signal
			while (endFound == false)
			{
				if (endFound == false)
					cursor += OOP_END_SI_NOISE - 2;

				if (cursor + OOP_SI > dataLen)
				{
					data_length = dataLen - startPoint;
				}
				else if ((inputData[cursor] < this.__High && inputData[cursor] > this.__Low)
						&& (inputData[cursor + 1] < this.__High && inputData[cursor + 1] > this.__Low)
						&& (inputData[cursor + 2] < this.__High && inputData[cursor + 2] > this.__Low)
						&& (inputData[cursor + 3] < this.__High && inputData[cursor + 3] > this.__Low)
						&& (inputData[cursor + 4] < this.__High && inputData[cursor + 4] > this.__Low)
						&& (inputData[cursor + 5] < this.__High && inputData[cursor + 5] > this.__Low)
						&& (inputData[cursor + 6] < this.__High && inputData[cursor + 6] > this.__Low)
						&& (inputData[cursor + 7] < this.__High && inputData[cursor + 7] > this.__Low))
				{
					data_length = cursor - startPoint;
				}
				else
				{
					continue;
				}
				success = true;
				endFound = true;
			}
			_HL_Break = true;
		}

		short[] _PROCESSED_DATA = null;

		// With no burst in this buffer, segments held from earlier buffers are flushed as one
		// array, so a burst that ended exactly at a buffer boundary is still delivered.
		if (success == false)
		{
			if (_listData.size() > 0)
			{
				int len = 0;
				for (int i = 0; i < _listData.size(); i++)
				{
					len += _listData.get(i).length;
				}
				if (len > 0)
				{
					short[] _data = new short[len];
					int iStartCopyDataPos = 0;
					for (int i = 0; i < _listData.size(); i++)
					{
						System.arraycopy(_listData.get(i), 0, _data, iStartCopyDataPos, _listData.get(i).length);
						iStartCopyDataPos += _listData.get(i).length;
					}
					_LastFlag = false;
					_listData.clear();
					return _data;
				}
				else
				{
					return null;
				}
			}
			else
				return null;
		}
		else
		{
			// The end is extended to the last active sample in the buffer, so a quiet run inside
			// the burst does not end it early.
			int last = dataLen - 1;
			boolean findLast = false;
			while (last > startPoint)
			{
				if (inputData[last] < this._Low || inputData[last] > this._High)
				{
					findLast = true;
					break;
				}
				last--;
			}
			if (findLast == true)
			{
				if (last > (startPoint + data_length))
				{
					data_length = last - startPoint;
				}
			}
			if (startPoint < 10)
			{
				_LeftFlag = true;
			}
			else
			{
				_LeftFlag = false;
			}

			// A burst that ends within 15 samples of the buffer end is taken to the end and held.
			if ((startPoint + data_length) > (dataLen - 15))
			{
				data_length = dataLen - startPoint;
				_RightFlag = true;
			}
			else
			{
				_RightFlag = false;
			}

			// There are three cases: a held burst continued here, a held burst not continued, and
			// no held burst.
			if (_LastFlag)
			{
				if (_LeftFlag)
				{
					// The burst is continued and still open, so it is appended and waits for the
					// next buffer.
					if (_RightFlag)
					{
						_PROCESSED_DATA = new short[data_length];
						System.arraycopy(inputData, startPoint, _PROCESSED_DATA, 0, data_length);

						_listData.add(_PROCESSED_DATA);

						_LastFlag = true;

						return null;
					}
					else
					{

						// The burst is continued and closed here, so it is appended, all held
						// segments are joined in order, and the whole burst is returned.
						_PROCESSED_DATA = new short[data_length];
						System.arraycopy(inputData, startPoint, _PROCESSED_DATA, 0, data_length);

						_listData.add(_PROCESSED_DATA);
						int len = 0;
						for (int i = 0; i < _listData.size(); i++)
						{
							len += _listData.get(i).length;
						}
						_LastFlag = false;
						if (len > 0)
						{
							_PROCESSED_DATA = new short[len];
							int iStartCopyDataPos = 0;
							for (int i = 0; i < _listData.size(); i++)
							{
								System.arraycopy(_listData.get(i), 0, _PROCESSED_DATA, iStartCopyDataPos,
										_listData.get(i).length);
								iStartCopyDataPos += _listData.get(i).length;
							}

							_listData.clear();
						}
						else
						{
							return null;
						}
					}
				}
				else
				{
					// The held burst is not continued, so its segments are decoded on their own
					// right away. AddLogFile is false, so their recording gets the X_ prefix; this
					// buffer's burst is handled afterwards.
					_LastFlag = false;
					int len = 0;
					for (int i = 0; i < _listData.size(); i++)
					{
						len += _listData.get(i).length;
					}
					if (len > 0)
					{
						_PROCESSED_DATA = new short[len];
						int iStartCopyDataPos = 0;
						for (int i = 0; i < _listData.size(); i++)
						{
							System.arraycopy(_listData.get(i), 0, _PROCESSED_DATA, iStartCopyDataPos,
									_listData.get(i).length);
							iStartCopyDataPos += _listData.get(i).length;
						}

						wavgetDataFromWaveParser(_PROCESSED_DATA, _PROCESSED_DATA.length, false);

						_listData.clear();
					}

					if (_RightFlag)
					{
						_PROCESSED_DATA = new short[data_length];
						System.arraycopy(inputData, startPoint, _PROCESSED_DATA, 0, data_length);

						_listData.add(_PROCESSED_DATA);

						_LastFlag = true;

						return null;
					}
					else
					{
						_PROCESSED_DATA = new short[data_length];
						System.arraycopy(inputData, startPoint, _PROCESSED_DATA, 0, data_length);

						_LastFlag = false;
					}
				}
			}
			else if (_RightFlag)
			{
				// With no held burst, an open burst is held and a closed one is returned as it is.
				_PROCESSED_DATA = new short[data_length];
				System.arraycopy(inputData, startPoint, _PROCESSED_DATA, 0, data_length);

				_listData.add(_PROCESSED_DATA);

				_LastFlag = true;

				return null;
			}
			else
			{
				_PROCESSED_DATA = new short[data_length];
				System.arraycopy(inputData, startPoint, _PROCESSED_DATA, 0, data_length);

				_LastFlag = false;
			}

		}
		return _PROCESSED_DATA;
	}

	public void setSaveLogEnable(boolean bSave)
	{
		this._bSaveLog = bSave;
	}

	/**
	 * Decodes bytes from level changes, starting at the first sample above highThreshold with the
	 * start bit assumed. BitMod advances by 1 for a short half period and by 2 for a long one, and
	 * its value at each transition decides which of the start flag, B4Bit to B7Bit or the stop
	 * flag it sets. A frame completes at a high-to-low transition when both start and stop flags
	 * are set. Frames alternate between the high and low nibble of a byte, and the method returns
	 * null when no byte completed.
	 */
	private byte[] wavDataParser2SUpDown(short[] inputData, int datalen_of_data)
	{
		boolean BHigh = true;
		boolean bStartBit = true;
		boolean bStopBit = false;
		boolean bHighNibble = true;
		boolean B4Bit = false;
		boolean B5Bit = false;
		boolean B6Bit = false;
		boolean B7Bit = false;

		int databaseData = 0;
		// The copy leaves the caller's array unchanged when its last sample is zeroed below.
		short[] temp_data = new short[datalen_of_data];
		System.arraycopy(inputData, 0, temp_data, 0, datalen_of_data);
		int _valueCnt = -1;

		int j = 0;
		int BitMod = 1;

		List<Byte> _list = new ArrayList<Byte>();

		temp_data[datalen_of_data - 1] = 0;

		// skip to the first sample above the high threshold
		for (j = 0; j < datalen_of_data; j++)
		{
			if (temp_data[j] > highThreshold)
				break;
		}
		j--;

		if (j >= datalen_of_data)
			return null;
		for (j += 1; j < datalen_of_data; ++j)
		{
			_valueCnt++;
			// A frame not completed within 10 units stops the whole decode, and the rest of the
			// data is dropped.
			if (BitMod > 10)
			{
				break;
			}

			if (BHigh)
			{
				// At a high-to-low transition, the high half period that just ended is classified
				// by _valueCnt.
				if (temp_data[j] < lowThreshold)
				{
					if ((_valueCnt > this.minNum) && (_valueCnt < this.maxNum))
					{
						// short half period
						if (BitMod == 0)
						{
							bStartBit = false;
						}
						else if (BitMod == 2)
						{
							B4Bit = true;
						}
						else if (BitMod == 4)
						{
							B5Bit = true;
						}
						else if (BitMod == 6)
						{
							B6Bit = true;
						}
						else if (BitMod == 8)
						{
							// At unit 8 the stop level may be long: if at least maxNum of the next
							// maxNum + 2 samples are low, half of them are skipped and the stop
							// flag is set. For example, maxNum 8 looks at 10 samples and, with 9
							// low, skips 4.
							int UpTimes = 0;
							for (int k = 0; k < maxNum + 2; k++)
							{
								if (j + k < datalen_of_data)
								{
									if (temp_data[j + k] < lowThreshold)
										UpTimes++;
								}
							}
							if (UpTimes >= maxNum)
							{
								j += UpTimes / 2;
								BitMod++;
								bStopBit = true;
							}
							B7Bit = true;
						}
						else if (BitMod == 9)
						{
							bStopBit = true;
						}
						BitMod++;
					}
					else
					{
						// long half period
						switch (BitMod)
						{
							case 0:
								bStartBit = true;
								break;
							case 1:
								B4Bit = true;
								break;
							case 2:
								B4Bit = false;
								break;
							case 3:
								B5Bit = true;
								break;
							case 4:
								B5Bit = false;
								break;
							case 5:
								B6Bit = true;
								break;
							case 6:
								B6Bit = false;
								break;
							case 7:
							{
								int UpTimes = 0;
								for (int k = 0; k < maxNum + 2; k++)
								{
									if (j + k < datalen_of_data)
									{
										if (temp_data[j + k] < lowThreshold)
											UpTimes++;
									}
								}
								if (UpTimes >= maxNum)
								{
									j += UpTimes / 2;
									BitMod++;
									bStopBit = true;
								}
								B7Bit = true;
								break;
							}
							case 8:
								bStopBit = true;
								B7Bit = false;
								break;
							// A long half period at unit 9 or later ends the decode by moving j
							// past the data.
							default:
								j = datalen_of_data;
								break;
						}
						BitMod += 2;
					}

					// Completing a frame resets the count, all flags and BitMod to 0, and decoding
					// continues in the low state.
					if (bStartBit && bStopBit)
					{
						// the first complete nibble is the high one, the second completes the byte
						if (bHighNibble)
						{
							// Example: a first nibble with B4Bit and B6Bit gives 16 + 64 = 80, and
							// a second nibble with only B5Bit adds 2, storing byte 82.
							if (B4Bit)
								databaseData = 16;
							else
								databaseData = 0;
							if (B5Bit)
								databaseData += 32;
							if (B6Bit)
								databaseData += 64;
							if (B7Bit)
								databaseData += 128;
							bHighNibble = false;
						}
						else
						{
							int lowNibble = B4Bit ? 1 : 0;
							if (B5Bit)
								lowNibble += 2;
							if (B6Bit)
								lowNibble += 4;
							if (B7Bit)
								lowNibble += 8;
							// + binds tighter than &, so the sum is masked to 8 bits before the
							// cast.
							_list.add((byte) (lowNibble + databaseData & 0xff));
							bHighNibble = true;
						}
						_valueCnt = 0;
						BitMod = 0;
						BHigh = false;
						bStopBit = false;
						bStartBit = false;
						B4Bit = false;
						B5Bit = false;
						B6Bit = false;
						B7Bit = false;
					}
					else
					{
						_valueCnt = 0;
						BHigh = false;
					}
				}
			}
			else if (temp_data[j] > highThreshold)
			{
				// At a low-to-high transition, a short low half period sets the start flag at unit
				// 0, clears that unit's data bit at units 2, 4, 6 and 8, and changes nothing at
				// odd units; unit 9 or later ends the decode.
				if ((_valueCnt > this.minNum) && (_valueCnt < this.maxNum))
				{
					switch (BitMod)
					{
						case 0:
							bStartBit = true;
							break;
						case 1:
						case 3:
						case 5:
						case 7:
							break;
						case 2:
							B4Bit = false;
							break;
						case 4:
							B5Bit = false;
							break;
						case 6:
							B6Bit = false;
							break;
						case 8:
							B7Bit = false;
							break;
						default:
							j = datalen_of_data;
							break;
					}
					BitMod++;
				}
				else
				{
					// A long low half period sets the data bit at units 2, 4 and 6 and clears it
					// at odd units. At unit 0 it clears the start flag and falls through to clear
					// B4Bit, and unit 8 or later ends the decode.
					switch (BitMod)
					{
						case 0:
							bStartBit = false;
							// falls through
						case 1:
							B4Bit = false;
							break;
						case 2:
							B4Bit = true;
							break;
						case 3:
							B5Bit = false;
							break;
						case 4:
							B5Bit = true;
							break;
						case 5:
							B6Bit = false;
							break;
						case 6:
							B6Bit = true;
							break;
						case 7:
							B7Bit = false;
							break;
						default:
							j = datalen_of_data;
							break;
					}
					BitMod += 2;
				}
				_valueCnt = 0;
				BHigh = true;
			}
		}

		// Returns null rather than an empty array when no byte completed.
		int Len = _list.size();

		if (Len > 0) {
			byte[] returnedData = new byte[Len];

			for (int i = 0; i < Len; i++) {
				returnedData[i] = _list.get(i);
			}
			_list.clear();
			return returnedData;

		}
		return null;
	}

	/**
	 * Mirrors wavDataParser2SUpDown with the polarities swapped. It starts at the first sample
	 * below lowThreshold, classifies low half periods at low-to-high transitions, completes frames
	 * there, and checks the stop level by counting samples above highThreshold. Nibble order, byte
	 * assembly and the 10-unit limit are the same.
	 */
	private byte[] wavDataParser2S(short[] inputData, int datalen_of_data) 
	{
		boolean BLow = true;
		boolean bStartBit = true;
		boolean bStopBit = false;
		boolean bHighNibble = true;
		boolean B4Bit = false;
		boolean B5Bit = false;
		boolean B6Bit = false;
		boolean B7Bit = false;

		int databaseData = 0;
		short[] temp_data = new short[datalen_of_data];
		System.arraycopy(inputData, 0, temp_data, 0, datalen_of_data);

		int _valueCnt = -1;
		int j = 0;
		int BitMod = 1;

		List<Byte> _list = new ArrayList<Byte>();

		temp_data[datalen_of_data - 1] = 0;

		// skip to the first sample below the low threshold
		for (j = 0; j < datalen_of_data; j++) 
		{
			if (temp_data[j] < lowThreshold)
				break;
		}
		j--;

		if (j >= datalen_of_data)
			return null;
		for (j += 1; j < datalen_of_data; ++j)
		{
			_valueCnt++;
			if (BitMod > 10)
			{
				break;
			}

			if (BLow)
			{
				// A low-to-high transition ends a low half period; frames complete only here.
				if (temp_data[j] > highThreshold)
				{
					if ((_valueCnt > this.minNum) && (_valueCnt < this.maxNum))
					{
						// short half period
						if (BitMod == 0)
						{
							bStartBit = false;
						}
						else if (BitMod == 2)
						{
							B4Bit = true;
						}
						else if (BitMod == 4)
						{
							B5Bit = true;
						}
						else if (BitMod == 6)
						{
							B6Bit = true;
						}
						else if (BitMod == 8)
						{
							// The same stop-level check as in the other decoder, counting high
							// samples instead.
							int UpTimes = 0;
							for (int k = 0; k < maxNum + 2; k++)
							{
								if (j + k < datalen_of_data)
								{
									if (temp_data[j + k] > highThreshold)
										UpTimes++;
								}
							}
							if (UpTimes >= maxNum)
							{
								j += UpTimes / 2;
								BitMod++;
								bStopBit = true;
							}
							B7Bit = true;
						}
						else if (BitMod == 9)
						{
							bStopBit = true;
						}
						BitMod++;
					}
					else
					{
						// long half period
						switch (BitMod)
						{
							case 0:
								bStartBit = true;
								break;
							case 1:
								B4Bit = true;
								break;
							case 2:
								B4Bit = false;
								break;
							case 3:
								B5Bit = true;
								break;
							case 4:
								B5Bit = false;
								break;
							case 5:
								B6Bit = true;
								break;
							case 6:
								B6Bit = false;
								break;
							case 7:
							{
								int UpTimes = 0;
								for (int k = 0; k < maxNum + 2; k++)
								{
									if (j + k < datalen_of_data)
									{
										if (temp_data[j + k] > highThreshold)
											UpTimes++;
									}
								}
								if (UpTimes >= maxNum)
								{
									j += UpTimes / 2;
									BitMod++;
									bStopBit = true;
								}
								B7Bit = true;
								break;
							}
							case 8:
								bStopBit = true;
								B7Bit = false;
								break;
							default:
								j = datalen_of_data;
								break;
						}
						BitMod += 2;
					}

					if (bStartBit && bStopBit)
					{
						// the first complete nibble is the high one, the second completes the byte
						if (bHighNibble)
						{
							if (B4Bit)
								databaseData = 16;
							else
								databaseData = 0;
							if (B5Bit)
								databaseData += 32;
							if (B6Bit)
								databaseData += 64;
							if (B7Bit)
								databaseData += 128;
							bHighNibble = false;
						}
						else
						{
							int lowNibble = B4Bit ? 1 : 0;
							if (B5Bit)
								lowNibble += 2;
							if (B6Bit)
								lowNibble += 4;
							if (B7Bit)
								lowNibble += 8;
							_list.add((byte) (lowNibble + databaseData & 0xff));
							bHighNibble = true;
						}
						_valueCnt = 0;
						BitMod = 0;
						BLow = false;
						bStopBit = false;
						bStartBit = false;
						B4Bit = false;
						B5Bit = false;
						B6Bit = false;
						B7Bit = false;
					}
					else
					{
						_valueCnt = 0;
						BLow = false;
					}
				}
			}
			else if (temp_data[j] < lowThreshold)
			{
				// At a high-to-low transition the same table applies as at the low-to-high
				// transition in wavDataParser2SUpDown.
				if ((_valueCnt > this.minNum) && (_valueCnt < this.maxNum))
				{
					switch (BitMod)
					{
						case 0:
							bStartBit = true;
							break;
						case 1:
						case 3:
						case 5:
						case 7:
							break;
						case 2:
							B4Bit = false;
							break;
						case 4:
							B5Bit = false;
							break;
						case 6:
							B6Bit = false;
							break;
						case 8:
							B7Bit = false;
							break;
						default:
							j = datalen_of_data;
							break;
					}
					BitMod++;
				}
				else
				{
					switch (BitMod)
					{
						case 0:
							bStartBit = false;
							// falls through
						case 1:
							B4Bit = false;
							break;
						case 2:
							B4Bit = true;
							break;
						case 3:
							B5Bit = false;
							break;
						case 4:
							B5Bit = true;
							break;
						case 5:
							B6Bit = false;
							break;
						case 6:
							B6Bit = true;
							break;
						case 7:
							B7Bit = false;
							break;
						default:
							j = datalen_of_data;
							break;
					}
					BitMod += 2;
				}
				_valueCnt = 0;
				BLow = true;
			}
		}

		int Len = _list.size();

		if (Len > 0) {
			byte[] returnedData = new byte[Len];

			for (int i = 0; i < Len; i++) {
				returnedData[i] = _list.get(i);
			}
			_list.clear();
			return returnedData;

		}
		return null;
	}

	/**
	 * Takes effect on the next decode and chooses both the preamble crossing direction and the
	 * decoder.
	 */
	public void setParserSwitch(int ParserSwithch)
	{
		this.iParserSwithch = ParserSwithch;
	}

	public int getParserSwitch()
	{
		return iParserSwithch;
	}

	/**
	 * Entry point for each captured buffer: segments of 50 samples or fewer are dropped, and
	 * decoded segments are recorded without the X_ prefix.
	 */
	public void wavDataParser(short[] inputData, int datalen_of_data)
	{
		short[] _PROCESSED_DATA = this.wavSearchData(inputData, datalen_of_data);

		if (_PROCESSED_DATA != null && _PROCESSED_DATA.length > 50)
			wavgetDataFromWaveParser(_PROCESSED_DATA, _PROCESSED_DATA.length, true);
	}

	/**
	 * Runs the preamble search on a segment and retries once after passing the head peak to
	 * setdevice_Apm_Base, then logs the result. On success it sets the thresholds and decodes the
	 * samples after the preamble end with the decoder chosen by iParserSwithch. The segment is
	 * recorded before the -1 check, so segments without a preamble are also saved when saving is
	 * enabled.
	 */
	public void wavgetDataFromWaveParser(short[] _PROCESSED_DATA, int datalen_of_data, boolean AddLogFile)
	{
		int preAmble_end_pnt = 0;

		String FileName = null;
		short devic_ApmBase = 0;

		short[] data = null;
		int dataLen = _PROCESSED_DATA.length;
		int iStartPs = 0;

		byte[] returnedData = null;

		short[] originalData = _PROCESSED_DATA;


		preAmble_end_pnt = this.wavPreAmbleProcess(_PROCESSED_DATA, dataLen);

		if (-1 == preAmble_end_pnt)
		{
			// Only a positive head peak is used; -1 for a short buffer and 0 both skip the retry.
			devic_ApmBase = this.wavAdjustDeviceApmBase(_PROCESSED_DATA, dataLen);

			if (devic_ApmBase > 0)
			{
				this.setdevice_Apm_Base((float) devic_ApmBase / 1.4 + 5);

				preAmble_end_pnt = this.wavPreAmbleProcess(_PROCESSED_DATA, dataLen);
			}
		}
		if (this._bSaveLog)
		{
			FileName = this.writethedata(_PROCESSED_DATA, _PROCESSED_DATA.length, AddLogFile);
		}
		
		// This line is written on every call, so _mReaderHelper must be set; FileName is null when
		// saving is off.
		_mReaderHelper.WriteLogIntoFile("preAmbleEndPnt is " + String.valueOf(preAmble_end_pnt) + ", total length is "
				+ String.valueOf(dataLen) + ", iParserSwithch is " + String.valueOf(this.iParserSwithch) + ", file is " + FileName);
		

		iStartPs = preAmble_end_pnt;

		if (iStartPs == -1)
		{
			return;
		}

		// Runs only after a successful search, so the thresholds come from the measured preamble
		// window.
		wavDynamicAdjustThreshold();

		// Example: a 3000-sample segment with the preamble end at 601 leaves 2399 samples to
		// decode; an end at or past the length leaves nothing.
		if (dataLen - iStartPs > 0)
		{
			data = new short[dataLen - iStartPs]; 

			System.arraycopy(originalData, iStartPs, data, 0, dataLen - iStartPs);
		}
		else
		{
			data = null;
		}

		if (data != null)
		{
			switch (this.iParserSwithch)
			{
				case 0:
					returnedData = this.wavDataParser2SUpDown(data, data.length);
					break;
				case 1:
					returnedData = this.wavDataParser2S(data, data.length);
					break;
				default:
					break;
			}
		}

		if (returnedData != null && returnedData.length > 0)
		{
			if (this._mReaderHelper != null)
			{
				if (this._mReaderHelper.ProcessCommandReturn(returnedData) == false)
				{
					// retry with the calibrated waveform
					short[] originalData_k = WaveformAnalyze.calibrationWaveformData(null);

					// The calibrated samples are decoded directly, without the burst search or the
					// preamble step, and the receiver's second answer is not checked.
					switch (this.iParserSwithch)
					{
						case 0:
							returnedData = this.wavDataParser2SUpDown(originalData_k, originalData_k.length);
							break;
						case 1:
							returnedData = this.wavDataParser2S(originalData_k, originalData_k.length);
							break;
						default:
							break;
					}
					if (returnedData != null && returnedData.length > 0)
					{
						if (this._mReaderHelper != null)
						{
							this._mReaderHelper.ProcessCommandReturn(returnedData);
						}
					}
				}
			}
		}
	}
	
	public void sethighThreshold(short highOffset)
	{
	}
	
	public void setlowThreshold(short lowOffset)
	{
	}
	
	public void setdevice_Apm_Base(double devive_base)
	{
	}
	
	/**
	 * Changes the preamble window sizes from the next search on, and the rate written into later
	 * recordings and their names.
	 */
	public void setFrequenceAudio(int freq)
	{
		this.frequenceAudio = freq;
	}

	/**
	 * Writes the samples to a WAV file in the log directory after pruning older recordings, and
	 * returns the bare name; the name is returned even when opening or writing fails. Names follow
	 * OOPCM_day_hour_minute_second_rate_index.wav, with X_ in front of the path's name when
	 * AddLogFile is false.
	 */
	private String  writethedata(short[] inputData , int datalen_of_data , boolean AddLogFile)
	{
		deleteOldLogFiles();
		
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DATE);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		
		String desstr = String.format("OOPCM_%d_%d_%d_%d_%d_%d.wav", day, hour, minute, second, frequenceAudio, indexxx);
		_mReaderHelper.WriteLogIntoFile("FileName="+desstr);
		indexxx++;
		if(indexxx > 1000) {
			indexxx = 0;
		}
		String Log = _strSaveLogFilePath + File.separator + desstr;
		
		if(!AddLogFile)
		{
			Log = _strSaveLogFilePath + File.separator + "X_" + desstr;
		}

		RandomAccessFile rf = null;
		try {
			rf = new RandomAccessFile(Log, "rw");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return desstr;
		}
		
		// 44 byte RIFF/WAVE header, sizes and rate are patched below
		byte [] b = new byte[44];
		b[0] = 0x52;
		b[1] = 0x49;
		b[2] = 0x46;
		b[3] = 0x46;
		b[4] = 0x30;
		b[8] = 0x57;
		b[9] = 0x41;
		b[10] = 0x56;
		b[11] = 0x45;
		b[12] = 0x66;
		b[13] = 0x6d;
		b[14] = 0x74;
		b[15] = 0x20;
		b[16] = 0x10;
		b[20] = 0x01;
		b[22] = 0x01;
		b[24] = (byte)0x80;
		b[25] = (byte)0xbb;
		b[29] = (byte)0x77;
		b[30] = 0x01;
		b[32] = 0x02;
		b[34] = 0x10;
		b[36] = 0x64;
		b[37] = 0x61;
		b[38] = 0x74;
		b[39] = 0x61;
		
		try {
			rf.write(b);
		} catch (IOException e) {
			e.printStackTrace();
			closeQuietly(rf);
			return desstr;
		}
		
		// Each sample becomes two bytes, low byte first: 0x1234 is written as 0x34, 0x12, and -2
		// as 0xFE, 0xFF.
		int datalen = datalen_of_data * 2;
		byte[] data = new byte[datalen];
		
		for(int i = 0;i < datalen_of_data ; i++)
		{
			data[i * 2] = (byte)(inputData[i] &0xFF);  
			data[i * 2 + 1] = (byte)((inputData[i] >> 8) &0x00FF);  	
		}
		
		try {
			rf.write(data);
		} catch (IOException e) {
			e.printStackTrace();
			closeQuietly(rf);
			return desstr;
		}

		// A 10 ms pause separates writing the samples from patching the header; an interrupt
		// closes the file and returns the name.
		try {
			Thread.sleep(10);
		} catch (InterruptedException e1) 
		{
			e1.printStackTrace();
			closeQuietly(rf);
			return desstr;
		}

		try {
			// Four fields are patched, each low byte first: offset 4 gets the file length minus 8,
			// offset 24 gets frequenceAudio, offset 28 gets frequenceAudio * 2, and offset 40 gets
			// the sample byte count. For example, 2000 samples give 4000 data bytes and 4036 at
			// offset 4.
			rf.seek(4);	
			int len = 44 + datalen -8;
			int temp = len;
			b = new byte[4];
			b[0] = (byte)((long)temp & 0xFF);
			temp = temp >> 8;
			b[1] = (byte)((long)temp & 0xFF);
			temp = temp >> 8;
			b[2] = (byte)((long)temp & 0xFF);
			temp = temp >> 8;
			b[3] = (byte)((long)temp & 0xFF);
			rf.write(b);

			rf.seek(24);
			temp = frequenceAudio;
			b[0] = (byte)((long)temp & 0xFF);
			temp = temp >> 8;
			b[1] = (byte)((long)temp & 0xFF);
			temp = temp >> 8;
			b[2] = (byte)((long)temp & 0xFF);
			temp = temp >> 8;
			b[3] = (byte)((long)temp & 0xFF);
			rf.write(b);
			
			temp = frequenceAudio*2;
			rf.seek(28);
			b[0] = (byte)((long)temp & 0xFF);
			temp = temp >> 8;
			b[1] = (byte)((long)temp & 0xFF);
			temp = temp >> 8;
			b[2] = (byte)((long)temp & 0xFF);
			temp = temp >> 8;
			b[3] = (byte)((long)temp & 0xFF);
			rf.write(b);

			rf.seek(40);
			temp = datalen;
			b[0] = (byte)((long)temp & 0xFF);
			temp = temp >> 8;
			b[1] = (byte)((long)temp & 0xFF);
			temp = temp >> 8;
			b[2] = (byte)((long)temp & 0xFF);
			temp = temp >> 8;
			b[3] = (byte)((long)temp & 0xFF);
			rf.write(b);

			rf.close();
			
			return desstr;
		} catch (IOException e) {
			e.printStackTrace();
			closeQuietly(rf);
			return desstr;
		}	
	}
	
	public void setMsgReceiver (MsgReceiver  ReaderHelper)
	{
		this._mReaderHelper = ReaderHelper;
	}
	
	/**
	 * Directory for recordings; while it is null, both delete methods return without doing
	 * anything.
	 */
	public void setSaveLogFilePath(String Path)
	{
		this._strSaveLogFilePath = Path;
	}
	
	/**
	 * Deletes every file in the log directory named OOP*.wav, X_OOP*.wav or Log_*.txt. Because &&
	 * binds tighter than ||, these are three separate patterns. Errors are printed, not thrown.
	 */
	public void deleteLogFiles()
	{
		if(_strSaveLogFilePath == null)
			return;
		
    	try
    	{
    		File testfile = new File(_strSaveLogFilePath);

        	if(testfile.isDirectory())
        	{
        		File[] wavFiles = testfile.listFiles(new FilenameFilter(){
    				
    				@Override
    				public boolean accept(File dir, String filename) {
    					return filename.endsWith(".wav") && filename.startsWith("OOP") 
    					|| filename.endsWith(".wav") && filename.startsWith("X_OOP") 
    							|| filename.endsWith(".txt") && filename.startsWith("Log_");
    					}
    				});
					
    				for(int i = 0 ; i < wavFiles.length ; i++)
					{
						wavFiles[i].delete();
					}
        	}
    	}
    	catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Called by writethedata before each recording; the clock is read again for each file checked.
	 */
	public void deleteOldLogFiles()
	{
		if(_strSaveLogFilePath == null)
			return;
		
    	try
    	{
    		File testfile = new File(_strSaveLogFilePath);

        	if(testfile.isDirectory())
        	{
        		// removes the recordings made before the current minute
        		File[] wavFiles = testfile.listFiles(new FilenameFilter(){
    				
    				@Override
    				public boolean accept(File dir, String filename) {
    					Calendar c = Calendar.getInstance();
    					int day = c.get(Calendar.DATE);
    					int hour = c.get(Calendar.HOUR_OF_DAY);
    					int minute = c.get(Calendar.MINUTE);
    					String strCurFile = String.format("OOPCM_%d_%d_%d", day, hour, minute);
    					String strCurLogFile = String.format("X_OOPCM_%d_%d_%d", day, hour, minute);
    					// Recording names are compared by day, hour and minute, and other names as
    					// text, ignoring case; the extension is not checked. Any file starting with
    					// OOP or X_OOP that is older than, or sorts below, the prefix is removed.
    					return filename.startsWith("OOP") && isOlderFile(filename, "OOPCM_", day, hour, minute, strCurFile) 
    							|| filename.startsWith("X_OOP") && isOlderFile(filename, "X_OOPCM_", day, hour, minute, strCurLogFile);
    					}
    				});
					
    				for(int i = 0 ; i < wavFiles.length ; i++)
					{
						wavFiles[i].delete();
					}
        	}
    	}
    	catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Returns whether a name of the form prefix + day_hour_minute_... is earlier than the given
	 * day, hour and minute, comparing the day first, then the hour, then the minute. With day 5,
	 * hour 14 and minute 30, OOPCM_5_14_29_0_32000_1.wav is older and OOPCM_5_14_30_0_32000_2.wav
	 * is not. Names without the prefix, or with fewer than three numeric fields, fall back to a
	 * case-insensitive text comparison with strCur.
	 */
	private static boolean isOlderFile(String filename, String prefix, int day, int hour, int minute, String strCur)
	{
		if (filename.startsWith(prefix))
		{
			String[] parts = filename.substring(prefix.length()).split("_");
			try
			{
				int d = Integer.parseInt(parts[0]);
				int h = Integer.parseInt(parts[1]);
				int mi = Integer.parseInt(parts[2]);
				if (d != day)
					return d < day;
				if (h != hour)
					return h < hour;
				return mi < minute;
			}
			catch (RuntimeException e)
			{
			}
		}
		return filename.compareToIgnoreCase(strCur) < 0;
	}

	/**
	 * Used after a failed write; it only prints a close failure, so the caller can still return
	 * the name.
	 */
	private static void closeQuietly(RandomAccessFile rf)
	{
		try {
			rf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the waveform as two levels: each stretch between turning points is written as
	 * -30000 when it rises into a peak and +30000 when it falls into a valley. A stretch is
	 * extended to a later sample beyond its peak or valley found within a window derived from
	 * maxNum, and past three or more samples near the extreme. The output has dataLen entries, is
	 * filled from index 0, and keeps zeros after the last stretch.
	 */
	public short[] convertBBWave(short[] input, int dataLen)
	{
		int count = 0;
		int min = 0, minPos = 0;
		int MAXVALUE = 30000;
		int MINVALUE = -30000;
		int[] diff;
		short[] processedData = null;

		try
		{
			// minPos is the position of the lowest of the first four samples if any of them is
			// negative, else 0; both loops then skip minPos samples at each end.
			for (; count < 4; count++)
			{
				if (input[count] < min)
				{
					min = input[count];
					minPos = count;
				}
			}

			diff = new int[dataLen];

			for (count = minPos; count < dataLen - minPos - 1; count++)
			{
				// A flat step takes the sign of the previous step (+1 after a rise, -1 otherwise),
				// so flat runs create no turning points.
				diff[count] = (input[count + 1] - input[count]);
				if (diff[count] == 0) diff[count] = count > 0 && diff[count - 1] > 0 ? 1 : -1;
			}

			processedData = new short[dataLen];

			int peak = 1;
			int overlap = 0;
			int newWavePos = 0;
			int prevLen = 0;

			for (int k = minPos; k < dataLen - minPos - 1; k++)
			{
				// a change of slope marks a peak or a valley
				if (diff[k] * diff[k + 1] <= 0)
				{
					// With maxNum 8, the search window is 14 - peak - overlap samples, for example
					// 13 right after a turning point; the loop stops if the window would reach the
					// end of the input.
					int maxWaveLen = (maxNum - 1) * 2 - peak - overlap;
					if (k + 2 + maxWaveLen >= dataLen) break;

					short extreme = 0;
					int j = 0;

					for (int n = 1; n <= maxWaveLen; n++)
					{
						if (diff[k] > 0)
						{
							if (input[k + 1] < input[k + 1 + n] && extreme <= input[k + 1 + n])
							{
								extreme = input[k + 1 + n];
								j = n;
							}
						}
						else
						{
							if (input[k + 1] > input[k + 1 + n] && extreme >= input[k + 1 + n])
							{
								extreme = input[k + 1 + n];
								j = n;
							}
						}
					}

					// The stretch length is the number of samples since the previous turning point
					// plus the extension j.
					int diffLen = peak + j;

					// eps is 20% of the extreme, truncated by integer division, so an extreme of
					// 1234 gives 246. Three or more later samples within eps of the extreme
					// lengthen the stretch by their count.
					float eps = Math.abs(input[k + 1] * 20 / 100);
					int zc = 0;
					for (int m = j + 1; m <= maxWaveLen; m++)
					{
						if ((k + 1) + m < dataLen)
						{
							if (Math.abs(input[(k + 1) + m] - input[k + 1]) < eps)
								zc++;
						}
					}
					if (zc >= 3)
					{
						diffLen += zc;
						j += zc;
					}

					short max = (short) ((diff[k] > 0) ? MINVALUE : MAXVALUE);

					for (int m = 0; m < diffLen; m++)
						processedData[newWavePos + m] = max;

					// With maxNum 8 and minNum 2: a stretch of 3 after one of 8 takes over the
					// last sample of the previous stretch. A stretch of 8, or of 14 or more,
					// shrinks the next window by one, unless the previous stretch had length 3, in
					// which case its own first sample is flipped to the opposite level instead.
					if (diffLen != maxNum && diffLen < (maxNum - 1) * 2)
					{
						if ((diffLen == minNum + 1 || diffLen >= (maxNum - 1) * 2) && prevLen == maxNum)
							processedData[newWavePos - 1] = max;
						overlap = 0;
					}
					else if (prevLen != minNum + 1)
					{
						overlap = 1;
					}
					else
					{
						processedData[newWavePos] = (short) (max * -1);
						overlap = 0;
					}

					newWavePos += diffLen;

					// Skips the extension so the next turning point is searched after it; peak
					// restarts at 1 for the next stretch.
					k += j;

					prevLen = diffLen;
					peak = 1;
				}
				else
				{
					peak++;
				}
			}
		}
		catch (Throwable ex)
		{
			// On any error the conversion is logged when saving is enabled, and the error is
			// rethrown unchanged.
			if (_bSaveLog)
				_mReaderHelper.WriteLogIntoFile("Exiting Conversion. Converted Data Length is " + String.valueOf(processedData == null ? 0 : processedData.length));
			throw ex;
		}

		// The logged length is dataLen, which is the size of the returned array.
		if (_bSaveLog)
			_mReaderHelper.WriteLogIntoFile("Exiting Conversion. Converted Data Length is " + String.valueOf(dataLen));

		return processedData;
	}

}
