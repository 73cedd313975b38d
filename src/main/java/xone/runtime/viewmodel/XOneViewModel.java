/*
 * Android ViewModel that creates its MutableLiveData of DataObjectHolder on the first getLiveData
 * call and returns that same instance on every later call.
 */
package xone.runtime.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class XOneViewModel extends ViewModel {
	private MutableLiveData<DataObjectHolder> dataObject;

	public MutableLiveData<DataObjectHolder> getLiveData()
	{
		if (dataObject == null)
			dataObject = new MutableLiveData<>();
		return dataObject;
	}

}
