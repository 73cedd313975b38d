/*
 * Decodes a JPEG 2000 image from an input stream into an Android Bitmap using the jj2000 library.
 * It reads either a JP2 file or a bare codestream. It chains the decoding stages in order: header
 * decoding, bitstream reading, entropy decoding, ROI descaling, dequantization, inverse wavelet,
 * data conversion and inverse component transform. For JP2 input it can add a color-space mapping
 * stage. Each stage wraps the one before it, and the last one is drawn into the Bitmap by
 * ImgStreamWriter.
 */
package com.pelvera.android.dniemanager.jpeg2000;

import android.graphics.Bitmap;

import colorspace.ColorSpace;
import colorspace.ColorSpaceException;

import icc.ICCProfileException;

import java.io.IOException;
import java.io.InputStream;

import jj2000.j2k.codestream.HeaderInfo;
import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.decoder.Decoder;
import jj2000.j2k.decoder.DecoderSpecs;
import jj2000.j2k.entropy.decoder.EntropyDecoder;
import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.quantization.dequantizer.Dequantizer;
import jj2000.j2k.roi.ROIDeScaler;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.synthesis.InverseWT;

public class J2kStreamDecoder {


    /**
     * The constructor is private because the class offers only a static entry point.
     */
    private J2kStreamDecoder() {

    }

    public static Bitmap decode(InputStream stream) throws IOException, ColorSpaceException, ICCProfileException {
        ISRandomAccessIO in = new ISRandomAccessIO(stream);
        ParameterList defaultParameters = new ParameterList();
        String[][] pinfo = Decoder.getAllParameters();
        // Column 0 of each parameter row is its name and column 3 is its default value. Rows with
        // a null default are skipped. pl falls back to these defaults for any parameter it does
        // not set.
        for (int i = pinfo.length - 1; i >= 0; i--) {
            if (pinfo[i][3]!=null){
                defaultParameters.put(pinfo[i][0], pinfo[i][3]);
            }
        }
        ParameterList pl = new ParameterList(defaultParameters);

        MyFileFormatReader ff = new MyFileFormatReader(in);
        ff.readFileFormat();

        // A JP2 file wraps the codestream in boxes, so the stream is moved to the first codestream
        // before the header decoder starts reading.
        if (ff.JP2FFUsed) {
            in.seek(ff.getFirstCodeStreamPos());
        }

        HeaderInfo hi = new HeaderInfo();
        HeaderDecoder hd = new HeaderDecoder(in, pl, hi);

        DecoderSpecs decSpec = hd.getDecoderSpecs();
        int nc = hd.getNumComps();
        // The original bit depth of each component is used later by the dequantizer and the
        // inverse component transform.
        int[] depth = new int[nc];
        for (int c = 0; c < nc; c++) {
            depth[c] = hd.getOriginalBitDepth(c);
        }
        BitstreamReaderAgent breader = BitstreamReaderAgent.createInstance(
                in, hd, pl, decSpec,
                pl.getBooleanParameter("cdstr_info"), hi);

        EntropyDecoder entdec = hd.createEntropyDecoder(breader, pl);
        ROIDeScaler roids = hd.createROIDeScaler(entdec, pl, decSpec);

        Dequantizer deq = hd.createDequantizer(roids, depth, decSpec);
        InverseWT invWT = InverseWT.createInstance(deq,decSpec);
        // The inverse wavelet is set to the resolution level the bitstream reader reports, so the
        // image is rebuilt at that size.
        invWT.setImgResLevel(breader.getImgRes());

        ImgDataConverter converter = new ImgDataConverter(invWT, 0);
        // Inverse component transformation

        InvCompTransf ictransf = new InvCompTransf(converter, decSpec, depth, pl);

        // Color space mapping
        BlkImgDataSrc color;
        // Color-space mapping applies only to JP2 input, and only when the nocolorspace parameter
        // is off. A bare codestream carries no color-space boxes.
        if (ff.JP2FFUsed && pl.getParameter("nocolorspace").equals("off")) {
            ColorSpace csMap = new ColorSpace(in, hd, pl);

            // Channel definition mapper
            BlkImgDataSrc cdm = hd.createChannelDefinitionMapper(ictransf, csMap);

            // Resampling
            BlkImgDataSrc res = hd.createResampler(cdm, csMap);

            // Palette mapping
            BlkImgDataSrc pcsm = hd.createPalettizedColorSpaceMapper(res, csMap);

            // Color space mapping
            color = hd.createColorSpaceMapper(pcsm, csMap);
        } else {
            color = null;
        }
        BlkImgDataSrc img;
        // Without color mapping, the output of the inverse component transform is used directly.
        if (color!= null) {
            img = color;
        } else {
            img = ictransf;
        }
        // Components 0, 1 and 2 of the final source are handed to ImgStreamWriter, whose getImage
        // produces the returned Bitmap.
        ImgStreamWriter imgstream = new ImgStreamWriter(img, 0, 1, 2);
        return imgstream.getImage();
    }

}
