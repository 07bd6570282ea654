threshold = {return (s >= 0.0 && o11 >= 2 && c1 >= 2);}
