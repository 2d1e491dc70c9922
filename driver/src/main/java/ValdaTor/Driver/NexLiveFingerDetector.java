/*
 * Wraps a NexID_SDK engine that scores an image and calls it fake when the score falls below a
 * threshold chosen by index. Initialize must run before scoring, reading threshold values or
 * reading the image. It creates the engine, loads the MLP model and copies _MLPFakeThreshold into
 * the threshold table, and it sizes m_image from m_imageWidth and m_imageHeight, so those fields
 * and m_nDefaultThreshold need their values first. CheckFake scores and stores the last score,
 * IsFake also keeps a copy of the image for GetImage, and finalize releases what Initialize set
 * up.
 */
package ValdaTor.Driver;

import java.io.File;

import valrono.NexID_SDK;

public class NexLiveFingerDetector {
    public static int NEX_NUM_THRESHOLDS = 11;
    protected int m_numThresholds = 11;
    protected int m_imageWidth;
    protected int m_imageHeight;
    protected int m_nDefaultThreshold;
    private byte[] m_image;
    protected String m_dataFilePath;
    protected int _MLPFakeThreshold[];
    private NexID_SDK valrono;
    private boolean m_bEngineInit;
    private boolean m_bEngineModelLoaded;
    private double[] m_dbThresholds;
    private double m_dbScore;
    private int m_nThreshold;

    public NexLiveFingerDetector(String dataFilePath)
    {
        m_dataFilePath = dataFilePath;
        _MLPFakeThreshold = new int[NEX_NUM_THRESHOLDS];
    }

    /**
     * True only when both the engine and its model were set up by Initialize.
     */
    protected boolean Init()
    {
        return m_bEngineInit && m_bEngineModelLoaded;
    }

    /**
     * If neither path exists, both flags stay false and the engine's initialize is never called.
     * An engine error destroys the engine. A model load failure keeps the engine but skips the
     * threshold copy, leaving zeros in the table.
     */
    protected void Initialize(String root, String confipath)
    {
        m_bEngineInit = false;
        m_bEngineModelLoaded = false;
    
        m_dbThresholds = new double[NEX_NUM_THRESHOLDS];
        m_image = new byte[m_imageWidth*m_imageHeight];

        valrono = new NexID_SDK();

        boolean bExistRootFiles = (new File(root)).exists();
        boolean bExistConfipathFiles = (new File(confipath)).exists();
        if (bExistConfipathFiles || bExistRootFiles)
        {
            valrono.initialize(root, confipath);

            int error = valrono.error_query();
            if (error != 0)
            {
                valrono.destroy();
            }
            else
            {
                m_bEngineInit = true;
            
                m_bEngineModelLoaded = LoadModel();
                if (!m_bEngineModelLoaded)
                    return;
            
                for (int i=0 ; i<m_numThresholds ; i++)
                    m_dbThresholds [ i ] = _MLPFakeThreshold[i];
            
                m_nThreshold = m_nDefaultThreshold;
            
                m_dbScore = 0;
            }
        }
    }

    protected void finalize() throws Throwable 
    {
        super.finalize();
        if( m_bEngineModelLoaded )
            valrono.destroy_model();
        if( m_bEngineInit )
            valrono.destroy();
    }
    
    protected boolean LoadModel()
    {
        // The same classifier is passed to get_score in CheckFake.
        valrono.load_model(NexID_SDK.CLASSIFIER_MLP);
        int err = valrono.error_query();
        return err == 0;
    }

    /**
     * For example, -3 selects index 0, 4 stays 4, and 15 with 11 thresholds selects 10.
     */
    public void SetThreshold(int nThreshold)
    {
        // Set to 0 if it is under 0
        if( nThreshold < 0 )
            nThreshold = 0;
    
        // Set to max cell if it is over
        m_nThreshold = ( nThreshold >= m_numThresholds ? m_numThresholds - 1 : nThreshold );
    }

    public int GetDefaultThreshold()
    {
        return m_nDefaultThreshold;
    }

    public int SetThresholdToDefault()
    {
        m_nThreshold = m_nDefaultThreshold;
        return m_nThreshold;
    }

    public int GetThreshold()
    {
        return m_nThreshold;
    }

    public int GetNumOfThresholds()
    {
        return m_numThresholds;
    }

    public double GetThresholdValue(int nThreshold)
    {
        // Set to 0 if it is under 0
        if( nThreshold < 0 )
            nThreshold = 0;
    
        // Set to max cell if it is over
        nThreshold = ( nThreshold >= m_numThresholds ? m_numThresholds - 1 : nThreshold );
        return m_dbThresholds [ nThreshold ];
    }

    public double GetThresholdValue()
    {
        return m_dbThresholds [ m_nThreshold ];
    }

    public double GetScore()
    {
        return m_dbScore;
    }

    /**
     * Returns a new copy, so changes by the caller do not reach the stored image; nSize[0], when
     * given, receives its length.
     */
    public byte[] GetImage(int[] nSize)
    {
        byte[] image = new byte[m_image.length];
        for (int i=0; i<m_image.length; i++)
            image[i] = m_image[i];

        if (nSize != null)
            nSize[0] = m_image.length;

        return image;
    }

    public boolean IsFake(byte[] image, int width, int height, double[] dScore)
    {
        boolean bIsfake = CheckFake(image, width, height, dScore);

        // Copy image data
        for (int i = 0; i < (m_imageWidth*m_imageHeight); i++)
            m_image[i] = image[i];
        return bIsfake;
    }

    public boolean CheckFake(byte[] image, int width, int height, double[] dScore)
    {
        boolean bFake = false;
        boolean bProcessed = false;

        // The engine takes height before width.
        valrono.load_image_bytes(image, height, width);
        double score = valrono.get_score(NexID_SDK.CLASSIFIER_MLP);

        int error = valrono.error_query();
        if (error == 0)
            bProcessed = true;

        double threshold = GetThresholdValue();

        // A failed engine call counts as fake, and a score equal to the threshold counts as live.
        // With threshold 50.0, a score of 49.9 is fake and 50.0 is not. The score is still stored
        // when the call failed.
        if (!bProcessed || score < threshold)
            bFake = true;
        
        if (dScore != null)
            dScore[0] = score;

        m_dbScore = score;

        return bFake;
    }
}
